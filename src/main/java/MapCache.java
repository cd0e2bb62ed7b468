/**
 * Parses per-group binary tables from the game's file store into tileTables and objectTables, and
 * hands out pooled Sprite nodes configured against them. acquireNode calls loadTables only while
 * that group's objectTables entry is still null, and clearAll drops the arrays so the next request
 * reloads them. findSlot keeps five sample slots per group, each paired with a Sprite2 array sized
 * from the tile total that loadTables records in totals. Group indices run 0 to 2, matching the
 * outer array sizes set in the constructor.
 */
public class MapCache {

	    public MapCache( GameState state )
	    {
	        objectTables = new byte[3][][][];
	        tileTables = new byte[3][][];
	        // Entries 0 and 1 are an origin of 0,0, and entries 2 and 3 copy the screen width and
	        // height from state.
	        dimensions = new short[4];
	        sprites = new Sprite2[3][5][];
	        sampleCache = new short[3][5][];
	        counts = new byte[3][5];
	        totals = new byte[3];
	        imageInfo = new byte[3][][];
	        this.state = state;
	        pool = new NodeRing( new Sprite(this), 10, 10 );
	        dimensions[0] = 0;
	        dimensions[1] = 0;
	        dimensions[2] = ( this.state ).screenWidth;
	        dimensions[3] = ( this.state ).screenHeight;
	        loaded = false;
	    }

	    /**
	     * acquireNode must not be called after this, since it dereferences pool without a null
	     * check.
	     */
	    public void release()
	    {
	        pool = null;
	    }

	    public final void onClear()
	    {
	    }

	    /**
	     * Empties every group's tables, slots and totals, so the next acquireNode for any group
	     * reloads its file; onClear runs last.
	     */
	    public final void clearAll()
	    {
	        for( int i = 0; i < 3; i++)
	        {
	            tileTables[i] = null;
	            objectTables[i] = null;
	            for( int j = 0; j < 5; j++)
	            {
	                sprites[i][j] = null;
	                sampleCache[i][j] = null;
	                counts[i][j] = 0;
	            }

	            totals[i] = 0;
	            imageInfo[i] = null;
	        }

	        onClear();
	    }

	    /**
	     * Returns 0 when samples is null or empty, and -1 when no slot matches and none is free.
	     * Otherwise it returns the first slot whose cached samples equal samples element by
	     * element, or the first empty slot, which it fills.
	     */
	    public final int findSlot( int group, short samples[] )
	    {
	        int i;
	        boolean searching;
	        short cachedSample[];
	        int cachedLength;
	        i = 0;
	        cachedLength = 0;
	        cachedSample = null;
	       
	        
	        if(samples != null && samples.length != 0)
	        {
	            searching = true;
	            while(searching) 
	            {
	                // i is incremented before it is read, so the first slot examined is 1, and
	                // reaching 5 ends the loop with -1.
	                i++;
	                if(i == 5)
	                {
	                    i = -1;
	                    searching = false;
	                } else
	                {
	                    
	                   if((cachedSample = sampleCache[group][i]) != null)
	                   {
	                    cachedLength = sampleCache[group][i].length;
	                   }
	                    if(cachedSample == null)
	                    {
	                        // An empty slot takes a copy of samples and a fresh Sprite2 array.
	                        // totals is masked with 0xff, so a stored byte of -56 gives a length
	                        // of 200.
	                        sampleCache[group][i] = new short[samples.length];
	                        sprites[group][i] = new Sprite2[totals[group] & 0xff];
	                        for(int j = 0; j < samples.length; j++)
	                        {
	                            sampleCache[group][i][j] = samples[j];
	                            searching = false;
	                        }
	                        
	                    }
	                    else
	                    if(samples.length == cachedLength)
	                    {
	                        searching = false;
	                        for(int l = 0; l < samples.length; l++)
	                            if(samples[l] != cachedSample[l])
	                                searching = true;
	                        
	                    }
	                }
				}
	            return i;
	            } else {
	            return 0;
	        }	     
	}

	    public final void loadTables( int group )
	    {
	        byte data[] = null;
	        // The file id is 5210 plus the group, so group 2 reads 5212.
	        data = state.readFile( 0, "FILE", 5210 + group, 0 );
	        ByteStreamReader reader = new ByteStreamReader();
	        reader.setData( data, data.length );
	        short count = reader.readChar();
	        tileTables[group] = new byte[count][];
	        byte total = 0;
	        for(int k = 0; k < count; k++)
	        {
	            short tileCount = reader.readChar();
	            // total is a byte, so a sum of tile counts past 127 wraps; findSlot reads it back
	            // unsigned.
	            total += tileCount;
	            // Each tile entry is 2*tileCount+1 bytes, so a tileCount of 3 reads 7 bytes.
	            int entryLength = 2 * tileCount + 1;
	
	            tileTables[group][k] = new byte[entryLength];
	            for(int j = 0; j < entryLength; j++)
	                tileTables[group][k][j] = reader.readByte();

	        }

	        totals[group] = total;
	        count = reader.readChar();
	        objectTables[group] = new byte[count][][];
	        for(int i = 0; i < count; i++)
	        {
	            byte header[] = new byte[4];
	            for(int j = 0; j < 4; j++)
	                header[j] = reader.readByte();

	            short valueCount = reader.readChar();
	            byte values[] = new byte[valueCount];
	            for(int j = 0; j < valueCount; j++)
	                values[j] = reader.readByte();

	            short rowCount = reader.readChar();
	            // Each object table holds the 4-byte header at index 0, the value bytes at index 1
	            // and then rowCount rows, hence rowCount + 2.
	            objectTables[group][i] = new byte[rowCount + 2][];
	            objectTables[group][i][0] = new byte[4];
	            // Each row is 3*valueCount+1 bytes, so 2 values give 7-byte rows.
	            int rowLength = 3 * valueCount + 1;
	            for(int j = 0; j < 4; j++)
	                objectTables[group][i][0][j] = header[j];

	            objectTables[group][i][1] = new byte[valueCount];
	            for(int j = 0; j < valueCount; j++)
	                objectTables[group][i][1][j] = values[j];

	            for(int row = 2; row < rowCount + 2; row++)
	            {
	                objectTables[group][i][row] = new byte[rowLength];
	                // Byte 0 of a row is a big-endian short divided by 10 and cast to byte, so 250
	                // stores 25; the rest of the row is copied raw.
	                objectTables[group][i][row][0] = (byte)(reader.readShortBE() / 10);
	                for(int j = 1; j < rowLength; j++)
	                    objectTables[group][i][row][j] = reader.readByte();

	            }

	        }

	        reader.clear();
	        reader = null;
	        data = null;
	    }

	    public final Sprite acquireNode( int group )
	    {
	        return acquireNode( group, null, (byte) -1, null);
	    }

	    public final Sprite load( int group, byte setNumbers[], short samples[] )
	    {
	        return acquireNode( group, setNumbers, (byte) -1, samples );
	    }

	    /**
	     * Returns null for group -1. Otherwise it takes a node from pool, zeroes its position and
	     * animation fields and gives it one column. It then sizes layerValues to one less than the
	     * group's tile-table count, or 0 when there are none, and applies setNumbers and loadSize.
	     */
	    public final Sprite acquireNode( int group, byte setNumbers[], byte variant, short samples[] )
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
	        // This has to happen before the tileTables read below, which would fail on a null
	        // entry.
	        if( objectTables[group] == null )
	            loadTables( group );
	        node.relayout( setNumbers, variant, samples );
	        if( tileTables[group].length == 0 )
	        {
	            node.layerValues = new byte[0];
	        } else
	        {
	            node.layerValues = new byte[tileTables[group].length - 1];
	        }
	        node.setValues( setNumbers );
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
	    public GameState state;
		
}
