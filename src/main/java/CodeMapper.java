/**
 * Translates an integer code into another code through two fixed lookup tables, keeping no state
 * between calls. mapCode is the entry point: codes from 423 through 899 come back unchanged, and
 * every other code is first looked up in its own switch. Any code that switch does not list falls
 * through to mapExtendedCode, which holds the remaining entries and returns 0 for anything it does
 * not list. As a result, 0 is both the image of code 0 and the result for any unknown code. Both
 * methods are static and depend only on their argument, so calls can be made in any order.
 */
public class CodeMapper {

    /**
     * Returns the translated value for one code. The mapping is not idempotent, because outputs
     * reuse input numbers that have other meanings: 293 yields 294, while 294 itself yields 383,
     * so a value must be mapped exactly once.
     */
    public static int mapCode(int code) {
        // Every path below assigns result, so this initial 0 is never returned as is; a 0 result
        // comes either from case 0 or from mapExtendedCode's default.
        int result = 0;
        // The band 423..899 bypasses both tables. The lower bound is strict and the upper bound is
        // inclusive, so 422 and 900 are looked up while 423 and 899 pass through. Example: 422 is
        // listed in neither table and yields 0, but 423 yields 423.
        if (code < 423 || code >= 900) {
            switch (code) {
                // Identity entries: codes 0, 1, 10 to 19 and 22 to 31 map to themselves. Codes 2
                // to 9, 20 and 21 are identities too, but they are listed in mapExtendedCode.
                case 0: result = 0; break;
                case 1: result = 1; break;
                case 10: result = 10; break;
                case 11: result = 11; break;
                case 12: result = 12; break;
                case 13: result = 13; break;
                case 14: result = 14; break;
                case 15: result = 15; break;
                case 16: result = 16; break;
                case 17: result = 17; break;
                case 18: result = 18; break;
                case 19: result = 19; break;
                case 22: result = 22; break;
                case 23: result = 23; break;
                case 24: result = 24; break;
                case 25: result = 25; break;
                case 26: result = 26; break;
                case 27: result = 27; break;
                case 28: result = 28; break;
                case 29: result = 29; break;
                case 30: result = 30; break;
                case 31: result = 31; break;
                // From here the table interleaves. Consecutive inputs 32 to 37 give outputs rising
                // by 8 (39, 47, 55, 63, 71, 79). Inputs 39 to 46 then start again at 32 with
                // mostly the same step (32, 40, 48, 56, 64, 72, 76, 80), so neighbouring inputs
                // land far apart in the output.
                case 32: result = 39; break;
                case 33: result = 47; break;
                case 34: result = 55; break;
                case 35: result = 63; break;
                case 36: result = 71; break;
                case 37: result = 79; break;
                case 38: result = 85; break;
                case 39: result = 32; break;
                case 40: result = 40; break;
                case 41: result = 48; break;
                case 42: result = 56; break;
                case 43: result = 64; break;
                case 44: result = 72; break;
                case 45: result = 76; break;
                case 46: result = 80; break;
                case 47: result = 33; break;
                case 54: result = 86; break;
                case 55: result = 34; break;
                case 56: result = 42; break;
                case 57: result = 50; break;
                case 58: result = 54; break;
                case 61: result = 66; break;
                case 62: result = 70; break;
                case 63: result = 35; break;
                case 64: result = 43; break;
                // Two inputs share output 432, this code 65 and code 999 further down, so 432
                // cannot be traced back to a single input.
                case 65: result = 432; break;
                case 66: result = 83; break;
                case 67: result = 87; break;
                case 68: result = 36; break;
                case 69: result = 44; break;
                case 70: result = 52; break;
                case 71: result = 60; break;
                case 72: result = 68; break;
                case 73: result = 74; break;
                case 75: result = 82; break;
                case 76: result = 37; break;
                case 77: result = 45; break;
                case 78: result = 53; break;
                case 79: result = 61; break;
                case 80: result = 69; break;
                case 81: result = 77; break;
                case 84: result = 38; break;
                case 85: result = 46; break;
                // Inputs 86 to 104 shift up by a constant 3, so 90 gives 93 and 104 gives 107.
                // Inputs 105 to 112 continue the same shift in mapExtendedCode.
                case 86: result = 89; break;
                case 87: result = 90; break;
                case 88: result = 91; break;
                case 89: result = 92; break;
                case 90: result = 93; break;
                case 91: result = 94; break;
                case 92: result = 95; break;
                case 93: result = 96; break;
                case 94: result = 97; break;
                case 95: result = 98; break;
                case 96: result = 99; break;
                case 97: result = 100; break;
                case 98: result = 101; break;
                case 99: result = 102; break;
                case 100: result = 103; break;
                case 101: result = 104; break;
                case 102: result = 105; break;
                case 103: result = 106; break;
                case 104: result = 107; break;
                // These stacked labels fall through to one assignment, so 113, 254, 258 and 294
                // all give 383. The next group, 114, 255, 259 and 295, all give 385.
                case 113:
                case 254:
                case 258:
                case 294: result = 383; break;
                case 114:
                case 255:
                case 259:
                case 295: result = 385; break;
                // Inputs 115 to 123 also shift by 3, giving 118 to 126. Likewise 129 gives 132 and
                // 143 gives 146, and the codes between them are handled in mapExtendedCode.
                case 115: result = 118; break;
                case 116: result = 119; break;
                case 117: result = 120; break;
                case 118: result = 121; break;
                case 119: result = 122; break;
                case 120: result = 123; break;
                case 121: result = 124; break;
                case 122: result = 125; break;
                case 123: result = 126; break;
                case 129: result = 132; break;
                case 143: result = 146; break;
                case 157: result = 174; break;
                // Inputs 201 to 217 are scattered across outputs 161 to 216 with no single offset,
                // so each entry has to be read on its own; for example, 203 gives 164 while 209
                // gives 211.
                case 201: result = 208; break;
                case 202: result = 216; break;
                case 203: result = 164; break;
                case 204: result = 172; break;
                case 205: result = 180; break;
                case 206: result = 188; break;
                case 207: result = 196; break;
                case 208: result = 204; break;
                case 209: result = 211; break;
                case 210: result = 214; break;
                case 211: result = 161; break;
                case 212: result = 169; break;
                case 213: result = 177; break;
                case 214: result = 185; break;
                case 215: result = 191; break;
                case 216: result = 199; break;
                case 217: result = 206; break;
                // Inputs 218, 219 and 220 jump to 340, 341 and 342. Those outputs are also inputs
                // to mapExtendedCode, where they map to 344, 345 and 346.
                case 218: result = 340; break;
                case 219: result = 341; break;
                case 220: result = 342; break;
                // Runs of identity entries follow, broken by 229 giving 408 and 231 giving 410.
                // Gaps such as 235 to 243 are covered in mapExtendedCode, while 227 is listed in
                // neither table and so yields 0.
                case 221: result = 221; break;
                case 222: result = 222; break;
                case 223: result = 223; break;
                case 224: result = 224; break;
                case 225: result = 225; break;
                case 226: result = 226; break;
                case 228: result = 228; break;
                case 229: result = 408; break;
                case 230: result = 230; break;
                case 231: result = 410; break;
                case 232: result = 232; break;
                case 233: result = 233; break;
                case 234: result = 234; break;
                case 244: result = 244; break;
                case 245: result = 245; break;
                case 246: result = 246; break;
                case 247: result = 247; break;
                case 248: result = 248; break;
                case 250: result = 250; break;
                case 251: result = 251; break;
                case 252: result = 252; break;
                case 253: result = 253; break;
                case 256: result = 256; break;
                case 257: result = 257; break;
                case 260: result = 260; break;
                case 261: result = 261; break;
                case 262: result = 262; break;
                case 263: result = 263; break;
                case 264: result = 264; break;
                case 265: result = 265; break;
                case 266: result = 266; break;
                case 267: result = 267; break;
                case 268: result = 268; break;
                case 269: result = 269; break;
                case 271: result = 271; break;
                case 272: result = 272; break;
                case 273: result = 273; break;
                case 274: result = 274; break;
                case 275: result = 275; break;
                case 283: result = 283; break;
                case 284: result = 284; break;
                case 285: result = 285; break;
                case 288: result = 288; break;
                // 291 gives 386 and 293 gives 294. The code between them, 292, is handled in
                // mapExtendedCode and gives 293.
                case 291: result = 386; break;
                case 293: result = 294; break;
                // Codes 999 and 1005 sit above the pass-through band, so they have to be listed in
                // a table. Any other code from 900 up that neither table lists, such as 900 or
                // 1006, yields 0.
                case 999: result = 432; break;
                case 1005: result = 431; break;
                // Any code outside 423..899 that is not listed above, including every negative
                // code, goes to mapExtendedCode, and its value is returned unchanged.
                default: result = mapExtendedCode(code); break;
            }
        } else {
            // Pass-through: codes 423 to 899 are returned unchanged, e.g. 500 gives 500.
            result = code;
        }
        // Table outputs never exceed 432 and pass-through values never exceed 899, so mapCode
        // always returns a value from 0 to 899.
        return result;
    }

    /**
     * Second lookup table, reached from mapCode's default branch. When called directly it does not
     * apply the 423..899 pass-through, so 500 yields 0 here instead of 500.
     */
    public static int mapExtendedCode(int code) {
        // Stays 0 when no case matches, which makes 0 the result for every unknown code.
        int result = 0;
        switch (code) {
            case 2: result = 2; break;
            case 3: result = 3; break;
            case 4: result = 4; break;
            case 5: result = 5; break;
            case 6: result = 6; break;
            case 7: result = 7; break;
            case 8: result = 8; break;
            case 9: result = 9; break;
            case 20: result = 20; break;
            case 21: result = 21; break;
            // Inputs 48 to 53 follow the same step-of-8 pattern as mapCode's 32 to 46 block: 48
            // gives 41, 49 gives 49, 50 gives 57, and so on up to 53 giving 81.
            case 48: result = 41; break;
            case 49: result = 49; break;
            case 50: result = 57; break;
            case 51: result = 65; break;
            case 52: result = 73; break;
            case 53: result = 81; break;
            case 59: result = 58; break;
            case 60: result = 62; break;
            case 74: result = 78; break;
            case 82: result = 84; break;
            case 83: result = 88; break;
            // Inputs 105 to 112, 124 to 128, 130 to 142 and 144 to 155 all shift by 3, e.g. 130
            // gives 133 and 155 gives 158. The codes 129 and 143 between these runs are listed in
            // mapCode.
            case 105: result = 108; break;
            case 106: result = 109; break;
            case 107: result = 110; break;
            case 108: result = 111; break;
            case 109: result = 112; break;
            case 110: result = 113; break;
            case 111: result = 114; break;
            case 112: result = 115; break;
            case 124: result = 127; break;
            case 125: result = 128; break;
            case 126: result = 129; break;
            case 127: result = 130; break;
            case 128: result = 131; break;
            case 130: result = 133; break;
            case 131: result = 134; break;
            case 132: result = 135; break;
            case 133: result = 136; break;
            case 134: result = 137; break;
            case 135: result = 138; break;
            case 136: result = 139; break;
            case 137: result = 140; break;
            case 138: result = 141; break;
            case 139: result = 142; break;
            case 140: result = 143; break;
            case 141: result = 144; break;
            case 142: result = 145; break;
            case 144: result = 147; break;
            case 145: result = 148; break;
            case 146: result = 149; break;
            case 147: result = 150; break;
            case 148: result = 151; break;
            case 149: result = 152; break;
            case 150: result = 153; break;
            case 151: result = 154; break;
            case 152: result = 155; break;
            case 153: result = 156; break;
            case 154: result = 157; break;
            case 155: result = 158; break;
            // From 156 to 200 the outputs scatter across 159 to 220 without a fixed offset; for
            // example, 156 gives 166 and 169 gives 220.
            case 156: result = 166; break;
            case 158: result = 182; break;
            case 159: result = 190; break;
            case 160: result = 198; break;
            case 161: result = 205; break;
            case 162: result = 213; break;
            case 163: result = 159; break;
            case 164: result = 167; break;
            case 165: result = 175; break;
            case 166: result = 183; break;
            case 167: result = 189; break;
            case 168: result = 197; break;
            case 169: result = 220; break;
            case 170: result = 212; break;
            case 171: result = 160; break;
            case 172: result = 168; break;
            case 173: result = 176; break;
            case 174: result = 184; break;
            case 175: result = 192; break;
            case 176: result = 200; break;
            case 177: result = 207; break;
            case 178: result = 215; break;
            case 179: result = 219; break;
            case 180: result = 165; break;
            case 181: result = 173; break;
            case 182: result = 181; break;
            case 183: result = 218; break;
            case 184: result = 195; break;
            case 185: result = 203; break;
            case 186: result = 210; break;
            case 187: result = 162; break;
            case 188: result = 170; break;
            case 189: result = 178; break;
            case 190: result = 186; break;
            case 191: result = 194; break;
            case 192: result = 202; break;
            case 193: result = 209; break;
            case 194: result = 217; break;
            case 195: result = 163; break;
            case 196: result = 171; break;
            case 197: result = 179; break;
            case 198: result = 187; break;
            case 199: result = 193; break;
            case 200: result = 201; break;
            // Identity block for 235 to 243. Codes 249, 270, 276 to 282, 286, 287, 289 and 290 are
            // identities too.
            case 235: result = 235; break;
            case 236: result = 236; break;
            case 237: result = 237; break;
            case 238: result = 238; break;
            case 239: result = 239; break;
            case 240: result = 240; break;
            case 241: result = 241; break;
            case 242: result = 242; break;
            case 243: result = 243; break;
            case 249: result = 249; break;
            case 270: result = 270; break;
            case 276: result = 276; break;
            case 277: result = 277; break;
            case 278: result = 278; break;
            case 279: result = 279; break;
            case 280: result = 280; break;
            case 281: result = 281; break;
            case 282: result = 282; break;
            case 286: result = 286; break;
            case 287: result = 287; break;
            case 289: result = 289; break;
            case 290: result = 290; break;
            case 292: result = 293; break;
            // Inputs 296 to 338 shift by 1, e.g. 300 gives 301 and 338 gives 339. The outputs then
            // skip 340 to 342, which mapCode produces from inputs 218 to 220.
            case 296: result = 297; break;
            case 297: result = 298; break;
            case 298: result = 299; break;
            case 299: result = 300; break;
            case 300: result = 301; break;
            case 301: result = 302; break;
            case 302: result = 303; break;
            case 303: result = 304; break;
            case 304: result = 305; break;
            case 305: result = 306; break;
            case 306: result = 307; break;
            case 307: result = 308; break;
            case 308: result = 309; break;
            case 309: result = 310; break;
            case 310: result = 311; break;
            case 311: result = 312; break;
            case 312: result = 313; break;
            case 313: result = 314; break;
            case 314: result = 315; break;
            case 315: result = 316; break;
            case 316: result = 317; break;
            case 317: result = 318; break;
            case 318: result = 319; break;
            case 319: result = 320; break;
            case 320: result = 321; break;
            case 321: result = 322; break;
            case 322: result = 323; break;
            case 323: result = 324; break;
            case 324: result = 325; break;
            case 325: result = 326; break;
            case 326: result = 327; break;
            case 327: result = 328; break;
            case 328: result = 329; break;
            case 329: result = 330; break;
            case 330: result = 331; break;
            case 331: result = 332; break;
            case 332: result = 333; break;
            case 333: result = 334; break;
            case 334: result = 335; break;
            case 335: result = 336; break;
            case 336: result = 337; break;
            case 337: result = 338; break;
            case 338: result = 339; break;
            // From 339 to 378 the shift grows to 4, so 339 gives 343 and 378 gives 382. Codes 379
            // up to 422 are listed in neither table and yield 0.
            case 339: result = 343; break;
            case 340: result = 344; break;
            case 341: result = 345; break;
            case 342: result = 346; break;
            case 343: result = 347; break;
            case 344: result = 348; break;
            case 345: result = 349; break;
            case 346: result = 350; break;
            case 347: result = 351; break;
            case 348: result = 352; break;
            case 349: result = 353; break;
            case 350: result = 354; break;
            case 351: result = 355; break;
            case 352: result = 356; break;
            case 353: result = 357; break;
            case 354: result = 358; break;
            case 355: result = 359; break;
            case 356: result = 360; break;
            case 357: result = 361; break;
            case 358: result = 362; break;
            case 359: result = 363; break;
            case 360: result = 364; break;
            case 361: result = 365; break;
            case 362: result = 366; break;
            case 363: result = 367; break;
            case 364: result = 368; break;
            case 365: result = 369; break;
            case 366: result = 370; break;
            case 367: result = 371; break;
            case 368: result = 372; break;
            case 369: result = 373; break;
            case 370: result = 374; break;
            case 371: result = 375; break;
            case 372: result = 376; break;
            case 373: result = 377; break;
            case 374: result = 378; break;
            case 375: result = 379; break;
            case 376: result = 380; break;
            case 377: result = 381; break;
            case 378: result = 382; break;
            // Codes above the pass-through band: 1001 gives 414, 1002 gives 415, 1003 gives 422
            // and 1004 gives 388. Code 1000 is not listed and gives 0.
            case 1001: result = 414; break;
            case 1002: result = 415; break;
            case 1003: result = 422; break;
            case 1004: result = 388; break;
            // Gives 431, the same value as mapCode's own entry for 1005, so a direct caller of
            // this method gets a matching result.
            case 1005: result = 431; break;
            // Unlisted codes leave result at 0, so callers cannot tell an unknown code from code 0
            // by the returned value alone.
            default: break;
        }
        // Every output in this table is 431 or less, so this method always returns a value from 0
        // to 431.
        return result;
    }
}
