/**
 * Caches tile and object tables for each of 3 groups, with 5 sample slots per group, and draws
 * nodes from a ring of 10 by 10.
 */
public class MapCache {

	    public MapCache( GameState canvas )
	    {
	        objectTables = new byte[3][][][];
	        tileTables = new byte[3][][];
	        dimensions = new short[4];
	        sprites = new Sprite2[3][5][];
	        sampleCache = new short[3][5][];
	        counts = new byte[3][5];
	        totals = new byte[3];
	        imageInfo = new byte[3][][];
	        this.canvas = canvas;
	        pool = new NodeRing( new Sprite(this), 10, 10 );
	        dimensions[0] = 0;
	        dimensions[1] = 0;
	        dimensions[2] = ( this.canvas ).screenWidth;
	        dimensions[3] = ( this.canvas ).screenHeight;
	        loaded = false;
	    }

	    public void release()
	    {
	        pool = null;
	    }

	    public final void onClear()
	    {
	    }

	    public final void clearAll()
	    {
	        for( int i = 0; i < 3; i++)
	        {
	            tileTables[i] = (byte[][])null;
	            objectTables[i] = (byte[][][])null;
	            for( int j = 0; j < 5; j++)
	            {
	                sprites[i][j] = null;
	                sampleCache[i][j] = null;
	                counts[i][j] = 0;
	            }

	            totals[i] = 0;
	            imageInfo[i] = (byte[][])null;
	        }

	        onClear();
	    }

	    /**
	     * Returns the slot in this group that holds the same samples, filling the first empty slot
	     * it meets; returns -1 once all 5 are checked, and 0 for null or empty input.
	     */
	    public final int findSlot( int group, short aSample[] )
	    {
	        int i;
	        boolean flag;
	        short cachedSample[];
	        int k;
	        i = 0;
	        k = 0;
	        cachedSample = null;
	       
	        
	        if(aSample != null && aSample.length != 0)
	        {
	            flag = true;
	            while(flag) 
	            {
	                // Increments before use, so the search starts at slot 1 and slot 0 is never
	                // tested.
	                i++;
	                if(i == 5)
	                {
	                    i = -1;
	                    flag = false;
	                } else
	                {
	                    
	                   if((cachedSample = sampleCache[group][i]) != null)
	                   {
	                    k = sampleCache[group][i].length;
	                   }
	                    if(cachedSample == null)
	                    {
	                        sampleCache[group][i] = new short[aSample.length];
	                        // The sprite array for a new slot is sized from the unsigned total
	                        // loaded for the group.
	                        sprites[group][i] = new Sprite2[totals[group] & 0xff];
	                        for(int j = 0; j < aSample.length; j++)
	                        {
	                            sampleCache[group][i][j] = aSample[j];
	                            flag = false;
	                        }
	                        
	                    }
	                    else
	                    if(aSample.length == k)
	                    {
	                        flag = false;
	                        for(int l = 0; l < aSample.length; l++)
	                            if(aSample[l] != cachedSample[l])
	                                flag = true;
	                        
	                    }
	                }
				}
	            return i;
	            } else {
	            return 0;
	        }	     
	}

	    /**
	     * Reads group data from resource 5210 plus the group number.
	     */
	    public final void loadTables( int group )
	    {
	        byte data[] = null;
	        data = ( ( GameState )canvas ).readFile( 0, "FILE", 5210 + group, 0 );
	        ByteStreamReader bytestreamreader = new ByteStreamReader();
	        bytestreamreader.setData( data, data.length );
	        short count = bytestreamreader.readChar();
	        tileTables[group] = new byte[count][];
	        byte total = 0;
	        // Each tile entry is stored with 2 * tileCount + 1 bytes, so 3 tiles give 7 bytes.
	        for(int k = 0; k < count; k++)
	        {
	            short tileCount = bytestreamreader.readChar();
	            // total is a byte, so the sum wraps above 127; findSlot reads it back masked as
	            // unsigned.
	            total += tileCount;
	            int l = 2 * tileCount + 1;
	
	            tileTables[group][k] = new byte[l];
	            for(int i1 = 0; i1 < l; i1++)
	                tileTables[group][k][i1] = bytestreamreader.readByte();

	        }

	        totals[group] = total;
	        count = bytestreamreader.readChar();
	        objectTables[group] = new byte[count][][];
	        for(int i = 0; i < count; i++)
	        {
	            byte header[] = new byte[4];
	            for(int i2 = 0; i2 < 4; i2++)
	                header[i2] = bytestreamreader.readByte();

	            short valueCount = bytestreamreader.readChar();
	            byte values[] = new byte[valueCount];
	            for(int j2 = 0; j2 < valueCount; j2++)
	                values[j2] = bytestreamreader.readByte();

	            short rowCount = bytestreamreader.readChar();
	            // Row 0 holds the 4-byte header, row 1 holds the values, and the data rows follow
	            // from index 2.
	            objectTables[group][i] = new byte[rowCount + 2][];
	            objectTables[group][i][0] = new byte[4];
	            // Each data row has 3 * valueCount + 1 bytes, and byte 0 is the big-endian short
	            // divided by 10, so 250 is stored as 25.
	            int rowLength = 3 * valueCount + 1;
	            for(int l2 = 0; l2 < 4; l2++)
	                objectTables[group][i][0][l2] = header[l2];

	            objectTables[group][i][1] = new byte[valueCount];
	            for(int i3 = 0; i3 < valueCount; i3++)
	                objectTables[group][i][1][i3] = values[i3];

	            for(int l1 = 2; l1 < rowCount + 2; l1++)
	            {
	                objectTables[group][i][l1] = new byte[rowLength];
	                objectTables[group][i][l1][0] = (byte)(bytestreamreader.readShortBE() / 10);
	                for(int j3 = 1; j3 < rowLength; j3++)
	                    objectTables[group][i][l1][j3] = bytestreamreader.readByte();

	            }

	        }

	        bytestreamreader.clear();
	        bytestreamreader = null;
	        data = null;
	    }

	    public final Sprite acquireNode( int group )
	    {
	        return acquireNode( group, ( (byte []) (null)), (byte) -1, ( (short []) (null)));
	    }

	    public final Sprite load( int group, byte aByte[], short samples[] )
	    {
	        return acquireNode( group, aByte, (byte) -1, samples );
	    }

	    /**
	     * Group -1 gives null; any other group resets a node from the ring and loads the group's
	     * tables on first use.
	     */
	    public final Sprite acquireNode( int group, byte aByte[], byte option, short samples[] )
	    {
	        if( group == -1 )
	            return null;
	        Sprite node = (Sprite)pool.takeFirst();
	        node.kind = (short)group;
	        node.row = 0;
	        node.frame = 0;
	        node.elapsed = 0;
	        node.col = 0;
	        node.flags = 0;
	        node.x = 0;
	        node.y = 0;
	        node.columns = 1;
	        if( objectTables[group] == null )
	            loadTables( group );
	        node.relayout( aByte, option, samples );
	        // layerValues has one entry fewer than the number of tile entries, and an empty table
	        // gives an empty array.
	        if( tileTables[group].length == 0 )
	        {
	            node.layerValues = new byte[0];
	        } else
	        {
	            node.layerValues = new byte[tileTables[group].length - 1];
	        }
	        node.setValues( aByte );
	        node.loadSize();
	        return node;
	    }

	    public byte objectTables[][][][];
	    public byte tileTables[][][];
	    public NodeRing pool;
	    public short dimensions[];
	    public Sprite2 sprites[][][];
	    public short sampleCache[][][];
	    public byte counts[][];
	    public byte totals[];
	    public byte imageInfo[][][];
	    public boolean loaded;
	    public GameState canvas;
		
}
