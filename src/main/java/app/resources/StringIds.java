/*
 * Holds int identifiers in two groups of public static fields. The hex-named ones hold exactly the
 * value their name spells, listed from 0x7F100000 up to 0x7F10046A. The named ones are bound to
 * entries of resources.R.string. Callers read a field and pass the int wherever a string
 * identifier is expected, and nothing here resolves or validates it. No field is final, so a
 * reassignment anywhere changes what every later reader gets, and none of them can act as a
 * compile-time constant.
 */
package app.resources;

public abstract class StringIds {

    /**
     * 0x7F100000 is 2131755008 in decimal, the form a logged int takes. Every other hex field here
     * equals this base plus the low digits its name ends in; for example, string_7f10002a is
     * 2131755008 + 42 = 2131755050.
     */
    public static int string_7f100000 = 0x7F100000;

    /**
     * The jump from 0x7F100000 to 0x7F10002A skips 41 values that have no field here. Code that
     * steps from one field to the next by adding one will not land on another declared entry.
     */
    public static int string_7f10002a = 0x7F10002A;

    public static int string_7f10002e = 0x7F10002E;

    public static int string_7f10002f = 0x7F10002F;

    public static int string_7f100030 = 0x7F100030;

    /**
     * The top byte 0x7F leaves the int sign bit clear, so every hex value here is positive, and
     * adding small offsets to it stays well below Integer.MAX_VALUE.
     */
    public static int string_7f100041 = 0x7F100041;

    public static int string_7f100047 = 0x7F100047;

    public static int string_7f10004b = 0x7F10004B;

    public static int string_7f100053 = 0x7F100053;

    public static int string_7f100055 = 0x7F100055;

    public static int string_7f100069 = 0x7F100069;

    public static int string_7f10006b = 0x7F10006B;

    public static int string_7f10006f = 0x7F10006F;

    public static int string_7f100074 = 0x7F100074;

    public static int string_7f100076 = 0x7F100076;

    public static int string_7f10007d = 0x7F10007D;

    public static int string_7f10007e = 0x7F10007E;

    public static int string_7f10007f = 0x7F10007F;

    public static int string_7f100083 = 0x7F100083;

    public static int string_7f100086 = 0x7F100086;

    public static int string_7f100088 = 0x7F100088;

    public static int string_7f100089 = 0x7F100089;

    public static int string_7f10008a = 0x7F10008A;

    public static int string_7f100092 = 0x7F100092;

    public static int string_7f100096 = 0x7F100096;

    public static int string_7f100097 = 0x7F100097;

    public static int string_7f100098 = 0x7F100098;

    public static int string_7f10009b = 0x7F10009B;

    /**
     * Hex fields are kept in strictly ascending order of value. Put a new one at its sorted
     * position, with name and value spelling the same digits, so that scanning and text search
     * keep matching the numeric order.
     */
    public static int string_7f1000a5 = 0x7F1000A5;

    public static int string_7f1000a7 = 0x7F1000A7;

    public static int string_7f1000b2 = 0x7F1000B2;

    public static int string_7f1000b3 = 0x7F1000B3;

    public static int string_7f1000b5 = 0x7F1000B5;

    public static int string_7f1000b6 = 0x7F1000B6;

    public static int string_7f1000b7 = 0x7F1000B7;

    public static int string_7f1000b8 = 0x7F1000B8;

    public static int string_7f1000bc = 0x7F1000BC;

    public static int string_7f1000ce = 0x7F1000CE;

    public static int string_7f1000d0 = 0x7F1000D0;

    public static int string_7f1000d6 = 0x7F1000D6;

    public static int string_7f1000d7 = 0x7F1000D7;

    public static int string_7f1000d8 = 0x7F1000D8;

    public static int string_7f1000d9 = 0x7F1000D9;

    public static int string_7f1000da = 0x7F1000DA;

    public static int string_7f1000e2 = 0x7F1000E2;

    public static int string_7f1000e3 = 0x7F1000E3;

    public static int string_7f1000ec = 0x7F1000EC;

    public static int string_7f1000ed = 0x7F1000ED;

    public static int string_7f1000ee = 0x7F1000EE;

    public static int string_7f1000ef = 0x7F1000EF;

    public static int string_7f1000f0 = 0x7F1000F0;

    /**
     * Names keep a fixed width of eight hex digits, so sorting them as text gives the same order
     * as sorting their values. Here 0x7F100109 is 2131755008 + 265 = 2131755273.
     */
    public static int string_7f100109 = 0x7F100109;

    public static int string_7f10010b = 0x7F10010B;

    public static int string_7f10010c = 0x7F10010C;

    public static int string_7f10010d = 0x7F10010D;

    public static int string_7f100119 = 0x7F100119;

    public static int string_7f10011a = 0x7F10011A;

    public static int string_7f10011b = 0x7F10011B;

    public static int string_7f100124 = 0x7F100124;

    public static int string_7f100125 = 0x7F100125;

    public static int string_7f100127 = 0x7F100127;

    public static int string_7f100128 = 0x7F100128;

    public static int string_7f100131 = 0x7F100131;

    public static int string_7f100132 = 0x7F100132;

    public static int string_7f100134 = 0x7F100134;

    public static int string_7f100140 = 0x7F100140;

    /**
     * 0x7F100146 through 0x7F10014C is an unbroken run of seven consecutive values. The next
     * field, 0x7F100150, is 4 higher.
     */
    public static int string_7f100146 = 0x7F100146;

    public static int string_7f100147 = 0x7F100147;

    public static int string_7f100148 = 0x7F100148;

    public static int string_7f100149 = 0x7F100149;

    public static int string_7f10014a = 0x7F10014A;

    public static int string_7f10014b = 0x7F10014B;

    public static int string_7f10014c = 0x7F10014C;

    public static int string_7f100150 = 0x7F100150;

    public static int string_7f100151 = 0x7F100151;

    public static int string_7f100152 = 0x7F100152;

    public static int string_7f100153 = 0x7F100153;

    public static int string_7f100154 = 0x7F100154;

    public static int string_7f100158 = 0x7F100158;

    public static int string_7f100159 = 0x7F100159;

    /**
     * Steps between neighbours vary: 0x7F100159 to 0x7F10016C is a step of 19, and 0x7F10016C to
     * 0x7F10016F are consecutive.
     */
    public static int string_7f10016c = 0x7F10016C;

    public static int string_7f10016d = 0x7F10016D;

    public static int string_7f10016e = 0x7F10016E;

    public static int string_7f10016f = 0x7F10016F;

    public static int string_7f100177 = 0x7F100177;

    public static int string_7f100178 = 0x7F100178;

    public static int string_7f10017b = 0x7F10017B;

    public static int string_7f10017c = 0x7F10017C;

    public static int string_7f100185 = 0x7F100185;

    public static int string_7f100187 = 0x7F100187;

    public static int string_7f100188 = 0x7F100188;

    public static int string_7f100189 = 0x7F100189;

    public static int string_7f10018a = 0x7F10018A;

    public static int string_7f100195 = 0x7F100195;

    public static int string_7f100196 = 0x7F100196;

    public static int string_7f10019b = 0x7F10019B;

    public static int string_7f10019e = 0x7F10019E;

    /**
     * 0x7F1001A4 is 2131755428 in decimal. The field before it, 0x7F10019E, is six lower, and the
     * five values in between have no field.
     */
    public static int string_7f1001a4 = 0x7F1001A4;

    public static int string_7f1001a5 = 0x7F1001A5;

    public static int string_7f1001a6 = 0x7F1001A6;

    public static int string_7f1001a8 = 0x7F1001A8;

    public static int string_7f1001a9 = 0x7F1001A9;

    public static int string_7f1001aa = 0x7F1001AA;

    public static int string_7f1001ab = 0x7F1001AB;

    public static int string_7f1001ac = 0x7F1001AC;

    public static int string_7f1001ad = 0x7F1001AD;

    public static int string_7f1001ae = 0x7F1001AE;

    public static int string_7f1001af = 0x7F1001AF;

    public static int string_7f1001b1 = 0x7F1001B1;

    public static int string_7f1001b2 = 0x7F1001B2;

    public static int string_7f1001b4 = 0x7F1001B4;

    public static int string_7f1001b7 = 0x7F1001B7;

    public static int string_7f1001b8 = 0x7F1001B8;

    public static int string_7f1001b9 = 0x7F1001B9;

    public static int string_7f1001ba = 0x7F1001BA;

    public static int string_7f1001bb = 0x7F1001BB;

    public static int string_7f1001bc = 0x7F1001BC;

    public static int string_7f1001bf = 0x7F1001BF;

    public static int string_7f1001c2 = 0x7F1001C2;

    public static int string_7f1001c5 = 0x7F1001C5;

    public static int string_7f1001c6 = 0x7F1001C6;

    public static int string_7f1001c7 = 0x7F1001C7;

    public static int string_7f1001d1 = 0x7F1001D1;

    public static int string_7f1001d5 = 0x7F1001D5;

    public static int string_7f1001eb = 0x7F1001EB;

    public static int string_7f1001ec = 0x7F1001EC;

    public static int string_7f1001ed = 0x7F1001ED;

    public static int string_7f1001ee = 0x7F1001EE;

    /**
     * The values resume at 0x7F10021A, 44 above 0x7F1001EE, which is one of the widest steps in
     * this class.
     */
    public static int string_7f10021a = 0x7F10021A;

    public static int string_7f10021b = 0x7F10021B;

    public static int string_7f10021c = 0x7F10021C;

    public static int string_7f10021d = 0x7F10021D;

    public static int string_7f10021e = 0x7F10021E;

    public static int string_7f10021f = 0x7F10021F;

    public static int string_7f100220 = 0x7F100220;

    public static int string_7f100222 = 0x7F100222;

    public static int string_7f100223 = 0x7F100223;

    public static int string_7f100224 = 0x7F100224;

    public static int string_7f100225 = 0x7F100225;

    public static int string_7f100226 = 0x7F100226;

    public static int string_7f100227 = 0x7F100227;

    public static int string_7f100228 = 0x7F100228;

    public static int string_7f10022a = 0x7F10022A;

    public static int string_7f10022b = 0x7F10022B;

    public static int string_7f10022c = 0x7F10022C;

    public static int string_7f10022e = 0x7F10022E;

    public static int string_7f10022f = 0x7F10022F;

    public static int string_7f100230 = 0x7F100230;

    /**
     * 0x7F100230 to 0x7F10023D is a step of 13, and 0x7F10023D to 0x7F100245 a step of 8; only the
     * listed values have fields.
     */
    public static int string_7f10023d = 0x7F10023D;

    public static int string_7f100245 = 0x7F100245;

    public static int string_7f100246 = 0x7F100246;

    public static int string_7f100250 = 0x7F100250;

    public static int string_7f100254 = 0x7F100254;

    public static int string_7f100255 = 0x7F100255;

    public static int string_7f100256 = 0x7F100256;

    public static int string_7f100257 = 0x7F100257;

    public static int string_7f10025b = 0x7F10025B;

    public static int string_7f10025d = 0x7F10025D;

    public static int string_7f100263 = 0x7F100263;

    public static int string_7f100264 = 0x7F100264;

    /**
     * 0x7F10026C is 2131755628 in decimal, 8 above 0x7F100264 and 7 below 0x7F100273.
     */
    public static int string_7f10026c = 0x7F10026C;

    public static int string_7f100273 = 0x7F100273;

    public static int string_7f100274 = 0x7F100274;

    public static int string_7f100279 = 0x7F100279;

    public static int string_7f10027c = 0x7F10027C;

    public static int string_7f10027d = 0x7F10027D;

    public static int string_7f10027f = 0x7F10027F;

    /**
     * 0x7F100286 through 0x7F10028C is an unbroken run of seven values, and the next field,
     * 0x7F100294, is 8 higher.
     */
    public static int string_7f100286 = 0x7F100286;

    public static int string_7f100287 = 0x7F100287;

    public static int string_7f100288 = 0x7F100288;

    public static int string_7f100289 = 0x7F100289;

    public static int string_7f10028a = 0x7F10028A;

    public static int string_7f10028b = 0x7F10028B;

    public static int string_7f10028c = 0x7F10028C;

    public static int string_7f100294 = 0x7F100294;

    public static int string_7f100295 = 0x7F100295;

    public static int string_7f100296 = 0x7F100296;

    public static int string_7f100297 = 0x7F100297;

    public static int string_7f100298 = 0x7F100298;

    public static int string_7f100299 = 0x7F100299;

    public static int string_7f10029a = 0x7F10029A;

    public static int string_7f1002aa = 0x7F1002AA;

    public static int string_7f1002ab = 0x7F1002AB;

    public static int string_7f1002ae = 0x7F1002AE;

    public static int string_7f1002af = 0x7F1002AF;

    public static int string_7f1002b1 = 0x7F1002B1;

    /**
     * 0x7F1002B5 through 0x7F1002C5 is one unbroken run of 17 consecutive values, from 2131755701
     * to 2131755717 in decimal.
     */
    public static int string_7f1002b5 = 0x7F1002B5;

    public static int string_7f1002b6 = 0x7F1002B6;

    public static int string_7f1002b7 = 0x7F1002B7;

    public static int string_7f1002b8 = 0x7F1002B8;

    public static int string_7f1002b9 = 0x7F1002B9;

    public static int string_7f1002ba = 0x7F1002BA;

    public static int string_7f1002bb = 0x7F1002BB;

    public static int string_7f1002bc = 0x7F1002BC;

    public static int string_7f1002bd = 0x7F1002BD;

    public static int string_7f1002be = 0x7F1002BE;

    public static int string_7f1002bf = 0x7F1002BF;

    public static int string_7f1002c0 = 0x7F1002C0;

    public static int string_7f1002c1 = 0x7F1002C1;

    public static int string_7f1002c2 = 0x7F1002C2;

    public static int string_7f1002c3 = 0x7F1002C3;

    public static int string_7f1002c4 = 0x7F1002C4;

    public static int string_7f1002c5 = 0x7F1002C5;

    public static int string_7f1002cd = 0x7F1002CD;

    public static int string_7f1002ce = 0x7F1002CE;

    public static int string_7f1002cf = 0x7F1002CF;

    public static int string_7f1002d0 = 0x7F1002D0;

    public static int string_7f1002d9 = 0x7F1002D9;

    public static int string_7f1002da = 0x7F1002DA;

    public static int string_7f1002e3 = 0x7F1002E3;

    public static int string_7f1002e4 = 0x7F1002E4;

    public static int string_7f1002f2 = 0x7F1002F2;

    public static int string_7f1002f5 = 0x7F1002F5;

    public static int string_7f1002f6 = 0x7F1002F6;

    public static int string_7f1002f9 = 0x7F1002F9;

    public static int string_7f1002fa = 0x7F1002FA;

    public static int string_7f1002fb = 0x7F1002FB;

    /**
     * 0x7F100313 is 24 above 0x7F1002FB, the field before it, and 2131755795 in decimal.
     */
    public static int string_7f100313 = 0x7F100313;

    public static int string_7f10031d = 0x7F10031D;

    public static int string_7f10031e = 0x7F10031E;

    public static int string_7f10031f = 0x7F10031F;

    public static int string_7f100320 = 0x7F100320;

    public static int string_7f100321 = 0x7F100321;

    public static int string_7f100322 = 0x7F100322;

    public static int string_7f100323 = 0x7F100323;

    public static int string_7f100324 = 0x7F100324;

    public static int string_7f100325 = 0x7F100325;

    public static int string_7f100331 = 0x7F100331;

    public static int string_7f100332 = 0x7F100332;

    /**
     * 0x7F100337 through 0x7F100342 runs unbroken for 12 values, followed by a step of 3 to
     * 0x7F100345.
     */
    public static int string_7f100337 = 0x7F100337;

    public static int string_7f100338 = 0x7F100338;

    public static int string_7f100339 = 0x7F100339;

    public static int string_7f10033a = 0x7F10033A;

    public static int string_7f10033b = 0x7F10033B;

    public static int string_7f10033c = 0x7F10033C;

    public static int string_7f10033d = 0x7F10033D;

    public static int string_7f10033e = 0x7F10033E;

    public static int string_7f10033f = 0x7F10033F;

    public static int string_7f100340 = 0x7F100340;

    public static int string_7f100341 = 0x7F100341;

    public static int string_7f100342 = 0x7F100342;

    public static int string_7f100345 = 0x7F100345;

    public static int string_7f100346 = 0x7F100346;

    public static int string_7f100347 = 0x7F100347;

    public static int string_7f100348 = 0x7F100348;

    public static int string_7f100349 = 0x7F100349;

    public static int string_7f10034b = 0x7F10034B;

    public static int string_7f10034c = 0x7F10034C;

    public static int string_7f10034d = 0x7F10034D;

    public static int string_7f10034e = 0x7F10034E;

    public static int string_7f10034f = 0x7F10034F;

    public static int string_7f100350 = 0x7F100350;

    public static int string_7f100352 = 0x7F100352;

    public static int string_7f100354 = 0x7F100354;

    public static int string_7f100356 = 0x7F100356;

    public static int string_7f100357 = 0x7F100357;

    public static int string_7f100358 = 0x7F100358;

    public static int string_7f100359 = 0x7F100359;

    public static int string_7f10035a = 0x7F10035A;

    public static int string_7f10035d = 0x7F10035D;

    public static int string_7f100363 = 0x7F100363;

    public static int string_7f100367 = 0x7F100367;

    public static int string_7f100369 = 0x7F100369;

    public static int string_7f10036a = 0x7F10036A;

    public static int string_7f10036d = 0x7F10036D;

    public static int string_7f10036e = 0x7F10036E;

    /**
     * Every value from 0x7F100371 to 0x7F100397 has a field, an unbroken run of 39. 0x7F100398 is
     * the first value after it with no field.
     */
    public static int string_7f100371 = 0x7F100371;

    public static int string_7f100372 = 0x7F100372;

    public static int string_7f100373 = 0x7F100373;

    public static int string_7f100374 = 0x7F100374;

    public static int string_7f100375 = 0x7F100375;

    public static int string_7f100376 = 0x7F100376;

    public static int string_7f100377 = 0x7F100377;

    public static int string_7f100378 = 0x7F100378;

    public static int string_7f100379 = 0x7F100379;

    public static int string_7f10037a = 0x7F10037A;

    public static int string_7f10037b = 0x7F10037B;

    public static int string_7f10037c = 0x7F10037C;

    public static int string_7f10037d = 0x7F10037D;

    public static int string_7f10037e = 0x7F10037E;

    public static int string_7f10037f = 0x7F10037F;

    public static int string_7f100380 = 0x7F100380;

    public static int string_7f100381 = 0x7F100381;

    public static int string_7f100382 = 0x7F100382;

    public static int string_7f100383 = 0x7F100383;

    public static int string_7f100384 = 0x7F100384;

    public static int string_7f100385 = 0x7F100385;

    public static int string_7f100386 = 0x7F100386;

    public static int string_7f100387 = 0x7F100387;

    public static int string_7f100388 = 0x7F100388;

    public static int string_7f100389 = 0x7F100389;

    public static int string_7f10038a = 0x7F10038A;

    public static int string_7f10038b = 0x7F10038B;

    public static int string_7f10038c = 0x7F10038C;

    public static int string_7f10038d = 0x7F10038D;

    public static int string_7f10038e = 0x7F10038E;

    public static int string_7f10038f = 0x7F10038F;

    public static int string_7f100390 = 0x7F100390;

    public static int string_7f100391 = 0x7F100391;

    public static int string_7f100392 = 0x7F100392;

    public static int string_7f100393 = 0x7F100393;

    public static int string_7f100394 = 0x7F100394;

    public static int string_7f100395 = 0x7F100395;

    public static int string_7f100396 = 0x7F100396;

    public static int string_7f100397 = 0x7F100397;

    public static int string_7f100399 = 0x7F100399;

    public static int string_7f10039b = 0x7F10039B;

    public static int string_7f10039c = 0x7F10039C;

    public static int string_7f10039d = 0x7F10039D;

    public static int string_7f10039e = 0x7F10039E;

    public static int string_7f10039f = 0x7F10039F;

    public static int string_7f1003a0 = 0x7F1003A0;

    public static int string_7f1003a1 = 0x7F1003A1;

    public static int string_7f1003a6 = 0x7F1003A6;

    public static int string_7f1003a7 = 0x7F1003A7;

    public static int string_7f1003a9 = 0x7F1003A9;

    public static int string_7f1003aa = 0x7F1003AA;

    public static int string_7f1003ab = 0x7F1003AB;

    public static int string_7f1003ac = 0x7F1003AC;

    public static int string_7f1003ad = 0x7F1003AD;

    public static int string_7f1003b5 = 0x7F1003B5;

    public static int string_7f1003b6 = 0x7F1003B6;

    public static int string_7f1003bd = 0x7F1003BD;

    /**
     * 0x7F1003BF through 0x7F1003D0 is another unbroken run, 18 values long, crossing from
     * 0x7F1003CF to 0x7F1003D0 without a gap.
     */
    public static int string_7f1003bf = 0x7F1003BF;

    public static int string_7f1003c0 = 0x7F1003C0;

    public static int string_7f1003c1 = 0x7F1003C1;

    public static int string_7f1003c2 = 0x7F1003C2;

    public static int string_7f1003c3 = 0x7F1003C3;

    public static int string_7f1003c4 = 0x7F1003C4;

    public static int string_7f1003c5 = 0x7F1003C5;

    public static int string_7f1003c6 = 0x7F1003C6;

    public static int string_7f1003c7 = 0x7F1003C7;

    public static int string_7f1003c8 = 0x7F1003C8;

    public static int string_7f1003c9 = 0x7F1003C9;

    public static int string_7f1003ca = 0x7F1003CA;

    public static int string_7f1003cb = 0x7F1003CB;

    public static int string_7f1003cc = 0x7F1003CC;

    public static int string_7f1003cd = 0x7F1003CD;

    public static int string_7f1003ce = 0x7F1003CE;

    public static int string_7f1003cf = 0x7F1003CF;

    public static int string_7f1003d0 = 0x7F1003D0;

    public static int string_7f1003d5 = 0x7F1003D5;

    public static int string_7f1003d7 = 0x7F1003D7;

    public static int string_7f1003d8 = 0x7F1003D8;

    public static int string_7f1003d9 = 0x7F1003D9;

    public static int string_7f1003da = 0x7F1003DA;

    public static int string_7f1003db = 0x7F1003DB;

    public static int string_7f1003e1 = 0x7F1003E1;

    public static int string_7f1003e5 = 0x7F1003E5;

    /**
     * 0x7F1003E8 is exactly 1000 above the base 0x7F100000, at 2131756008 in decimal.
     */
    public static int string_7f1003e8 = 0x7F1003E8;

    public static int string_7f1003ee = 0x7F1003EE;

    public static int string_7f1003ef = 0x7F1003EF;

    public static int string_7f1003f3 = 0x7F1003F3;

    public static int string_7f1003f4 = 0x7F1003F4;

    public static int string_7f1003f5 = 0x7F1003F5;

    public static int string_7f1003fa = 0x7F1003FA;

    public static int string_7f100401 = 0x7F100401;

    public static int string_7f100402 = 0x7F100402;

    public static int string_7f100403 = 0x7F100403;

    public static int string_7f100404 = 0x7F100404;

    public static int string_7f100405 = 0x7F100405;

    public static int string_7f100408 = 0x7F100408;

    /**
     * 0x7F100413 is 11 above 0x7F100408, the field before it, and 2131756051 in decimal.
     */
    public static int string_7f100413 = 0x7F100413;

    public static int string_7f100414 = 0x7F100414;

    public static int string_7f100418 = 0x7F100418;

    public static int string_7f10041c = 0x7F10041C;

    public static int string_7f10041f = 0x7F10041F;

    public static int string_7f100420 = 0x7F100420;

    public static int string_7f100422 = 0x7F100422;

    public static int string_7f100424 = 0x7F100424;

    public static int string_7f100429 = 0x7F100429;

    public static int string_7f10042a = 0x7F10042A;

    public static int string_7f100432 = 0x7F100432;

    public static int string_7f100433 = 0x7F100433;

    public static int string_7f100434 = 0x7F100434;

    public static int string_7f100437 = 0x7F100437;

    public static int string_7f100438 = 0x7F100438;

    public static int string_7f10043a = 0x7F10043A;

    public static int string_7f10043b = 0x7F10043B;

    public static int string_7f100449 = 0x7F100449;

    public static int string_7f10044a = 0x7F10044A;

    public static int string_7f10044e = 0x7F10044E;

    public static int string_7f10044f = 0x7F10044F;

    public static int string_7f100451 = 0x7F100451;

    public static int string_7f100452 = 0x7F100452;

    /**
     * 0x7F100454 through 0x7F10045E is an unbroken run of 11 values, followed by a step of 3 to
     * 0x7F100461.
     */
    public static int string_7f100454 = 0x7F100454;

    public static int string_7f100455 = 0x7F100455;

    public static int string_7f100456 = 0x7F100456;

    public static int string_7f100457 = 0x7F100457;

    public static int string_7f100458 = 0x7F100458;

    public static int string_7f100459 = 0x7F100459;

    public static int string_7f10045a = 0x7F10045A;

    public static int string_7f10045b = 0x7F10045B;

    public static int string_7f10045c = 0x7F10045C;

    public static int string_7f10045d = 0x7F10045D;

    public static int string_7f10045e = 0x7F10045E;

    public static int string_7f100461 = 0x7F100461;

    public static int string_7f100462 = 0x7F100462;

    public static int string_7f100463 = 0x7F100463;

    public static int string_7f100466 = 0x7F100466;

    public static int string_7f100467 = 0x7F100467;

    public static int string_7f100469 = 0x7F100469;

    /**
     * 0x7F10046A, 2131756138 in decimal, is the highest hex value in this class, 1130 above the
     * lowest.
     */
    public static int string_7f10046a = 0x7F10046A;

    /**
     * Named entries point at the app's own strings (resources.R), not at the hex values above.
     */
    public static int applicationInitTitle = resources.R.string.application_init_title;

    /**
     * Each named field needs a matching entry in resources.R.string at compile time. Removing or
     * renaming that entry makes this class fail to compile until the reference here changes too.
     */
    public static int install_success = resources.R.string.install_success;

    public static int uninstall_success = resources.R.string.uninstall_success;

    public static int no_download_url = resources.R.string.no_download_url;

    public static int app_apply_failed = resources.R.string.app_apply_failed;

    public static int parent_dialog_title = resources.R.string.parent_dialog_title;

    /**
     * cancel and confirm each reference their own entry. uninstall_dialog_cancel,
     * uninstall_dialog_confirm, uninstallDialogNegative, uninstallDialogPositive, warn_confirm and
     * tipConfirm point at different entries, so editing one leaves the others unchanged.
     */
    public static int cancel = resources.R.string.cancel;

    public static int confirm = resources.R.string.confirm;

    public static int choose_age = resources.R.string.choose_age;

    public static int open_failed = resources.R.string.open_failed;

    public static int network_disconnected = resources.R.string.network_disconnected;
    /**
     * uninstallDialogTitle, uninstallDialogPositive and uninstallDialogNegative use the same
     * spelling as their resources.R entries. They are separate from uninstall_dialog_title_format,
     * uninstall_dialog_message and the other underscore-named uninstall fields further down.
     */
    public static int uninstallDialogTitle = resources.R.string.uninstallDialogTitle;

    public static int uninstallDialogPositive = resources.R.string.uninstallDialogPositive;

    public static int uninstallDialogNegative = resources.R.string.uninstallDialogNegative;

    /**
     * The fields from screen_time_overview to screen_time_category_index keep their entry names
     * unchanged, so either spelling finds both the declaration and the entry.
     */
    public static int screen_time_overview = resources.R.string.screen_time_overview;

    public static int screen_time_total = resources.R.string.screen_time_total;

    public static int screen_time_app_prefix = resources.R.string.screen_time_app_prefix;

    public static int screen_time_audio_prefix = resources.R.string.screen_time_audio_prefix;

    public static int screen_time_hourly_prefix = resources.R.string.screen_time_hourly_prefix;

    public static int screen_time_categories = resources.R.string.screen_time_categories;

    public static int screen_time_no_category = resources.R.string.screen_time_no_category;

    public static int screen_time_apps = resources.R.string.screen_time_apps;

    public static int screen_time_category_index = resources.R.string.screen_time_category_index;

    /**
     * unit_minute and unit_second are distinct from minuteUnit and secondUnit further down, which
     * reference minute_unit and second_unit. The two pairs are not aliases of each other.
     */
    public static int unit_hour = resources.R.string.unit_hour;

    public static int unit_minute = resources.R.string.unit_minute;

    public static int unit_second = resources.R.string.unit_second;

    public static int usage_time = resources.R.string.usage_time;

    public static int screen_rule_no_strategy = resources.R.string.screen_rule_no_strategy;

    public static int screen_rule_empty = resources.R.string.screen_rule_empty;

    public static int rule_can_use_duration = resources.R.string.rule_can_use_duration;

    public static int rule_type3_label = resources.R.string.rule_type3_label;

    public static int rule_type3_time_params = resources.R.string.rule_type3_time_params;

    public static int usable_times_title = resources.R.string.usable_times_title;

    public static int usable_times_title_model_1 = resources.R.string.usable_times_title_model_1;

    public static int empty_placeholder = resources.R.string.empty_placeholder;

    public static int class_rule_no_strategy = resources.R.string.class_rule_no_strategy;

    public static int class_rule_default_tag = resources.R.string.class_rule_default_tag;

    public static int class_rule_no_apps = resources.R.string.class_rule_no_apps;

    public static int class_rule_apps = resources.R.string.class_rule_apps;

    public static int class_rule_empty = resources.R.string.class_rule_empty;

    /**
     * screen_rule_no_strategy, class_rule_no_strategy and mode_summary_no_strategy read three
     * separate entries, and nothing here makes them share a value.
     */
    public static int mode_summary_no_strategy = resources.R.string.mode_summary_no_strategy;

    public static int mode_summary_forced = resources.R.string.mode_summary_forced;

    public static int mode_control = resources.R.string.mode_control;

    public static int mode_non_control = resources.R.string.mode_non_control;

    public static int mode_summary_empty = resources.R.string.mode_summary_empty;

    public static int mode_range_no_times = resources.R.string.mode_range_no_times;

    public static int suspend_end_time_label = resources.R.string.suspend_end_time_label;

    public static int suspension_of_control_enabled = resources.R.string.suspension_of_control_enabled;

    public static int duration_none = resources.R.string.duration_none;

    public static int logout_not_allowed = resources.R.string.logout_not_allowed;

    public static int logout_dialog_title = resources.R.string.logout_dialog_title;

    public static int logout_dialog_message = resources.R.string.logout_dialog_message;

    public static int logout = resources.R.string.logout;

    /**
     * no_network_title and no_network_message reference entries separate from network_disconnected
     * above, so changing one does not affect the others.
     */
    public static int no_network_title = resources.R.string.no_network_title;

    public static int no_network_message = resources.R.string.no_network_message;

    public static int go_to_settings = resources.R.string.go_to_settings;

    public static int login = resources.R.string.login;
    /**
     * From alreadyLatestVersion to checkTooFrequent, every referenced entry starts with update_
     * while most Java names do not; for example, downloadFailed reads update_download_failed.
     * Search the underscore form to find the entry and the camel form to find its uses.
     */
    public static int alreadyLatestVersion = resources.R.string.update_already_latest;

    public static int updateVersionFormat = resources.R.string.update_version_format;

    public static int downloadStarted = resources.R.string.update_download_started;

    public static int downloadCompleted = resources.R.string.update_download_completed;

    public static int updateInfoInvalid = resources.R.string.update_info_invalid;

    public static int downloadFailed = resources.R.string.update_download_failed;

    public static int downloadingProgress = resources.R.string.update_downloading_progress;

    public static int desktopInstalled = resources.R.string.update_desktop_installed;

    /**
     * checkUpdateFailed reads update_check_failed, and updatedNeedReboot reads update_need_reboot.
     * The Java name here is not a mechanical rewrite of the entry name and cannot be derived from
     * it.
     */
    public static int checkUpdateFailed = resources.R.string.update_check_failed;

    public static int versionConfigError = resources.R.string.update_version_config_error;

    public static int updatedNeedReboot = resources.R.string.update_need_reboot;

    public static int updateCompleted = resources.R.string.update_completed;

    public static int installingLauncher = resources.R.string.update_installing_launcher;

    public static int requestFailed = resources.R.string.update_request_failed;

    public static int sslError = resources.R.string.update_ssl_error;

    public static int newVersionFound = resources.R.string.update_new_version_found;

    public static int startInstalling = resources.R.string.update_start_installing;

    public static int checkingUpdate = resources.R.string.update_checking;

    public static int checkTooFrequent = resources.R.string.update_check_too_frequent;
    /**
     * From disabledHint through pairingPortFailed, the Java names are camel-case forms of
     * snake-case entries; for example, recentAppsChannelMode reads recent_apps_channel_mode.
     */
    public static int disabledHint = resources.R.string.disabled_hint;

    public static int timeRangeLimitHint = resources.R.string.time_range_limit_hint;

    public static int durationLimitHint = resources.R.string.duration_limit_hint;

    public static int minuteUnit = resources.R.string.minute_unit;

    public static int secondUnit = resources.R.string.second_unit;

    public static int tipTitle = resources.R.string.tip_title;

    public static int tipMessage = resources.R.string.tip_message;

    public static int tipConfirm = resources.R.string.tip_confirm;

    public static int recentAppsDisabled = resources.R.string.recent_apps_disabled;

    public static int recentAppsBlocked = resources.R.string.recent_apps_blocked;

    public static int recentAppsLocked = resources.R.string.recent_apps_locked;

    public static int recentAppsChannelMode = resources.R.string.recent_apps_channel_mode;

    public static int pairSuccess = resources.R.string.pair_success;

    public static int connectPortFailed = resources.R.string.connect_port_failed;

    public static int pairingPortFailed = resources.R.string.pairing_port_failed;

    /**
     * power_on_log_prefix and power_on_log_suffix keep their entry names, while powerOffPrefix and
     * powerOffSuffix read power_off_prefix and power_off_suffix. All four are separate fields
     * bound to separate entries.
     */
    public static int power_on_log_prefix = resources.R.string.power_on_log_prefix;

    public static int power_on_log_suffix = resources.R.string.power_on_log_suffix;

    public static int powerOffPrefix = resources.R.string.power_off_prefix;

    public static int powerOffSuffix = resources.R.string.power_off_suffix;

    public static int keepAppWarning = resources.R.string.keep_app_warning;

    /**
     * From warn_confirm to the end of the class, every Java name equals the name of the
     * resources.R.string entry it reads.
     */
    public static int warn_confirm = resources.R.string.warn_confirm;

    public static int storage_title = resources.R.string.storage_title;

    public static int storage_summary = resources.R.string.storage_summary;

    public static int storage_low_tip = resources.R.string.storage_low_tip;

    public static int unbind_required_tip = resources.R.string.unbind_required_tip;

    public static int parent_bind_info_default = resources.R.string.parent_bind_info_default;

    public static int parent_bind_info_format = resources.R.string.parent_bind_info_format;

    /**
     * open_failed_format and open_failed read two different entries, so swapping a use of one for
     * the other changes which resource a caller receives.
     */
    public static int open_failed_format = resources.R.string.open_failed_format;

    public static int device_admin_disabled_tip = resources.R.string.device_admin_disabled_tip;

    public static int default_launcher_still_set_tip = resources.R.string.default_launcher_still_set_tip;

    public static int force_activate_removed_tip = resources.R.string.force_activate_removed_tip;

    public static int release_device_title = resources.R.string.release_device_title;

    public static int release_device_button = resources.R.string.release_device_button;

    public static int uninstall_app_title = resources.R.string.uninstall_app_title;

    /**
     * status_released, status_not_released, status_unbound and status_bound are four independent
     * fields, and nothing in this class links any pair of them.
     */
    public static int status_released = resources.R.string.status_released;

    public static int status_not_released = resources.R.string.status_not_released;

    public static int status_unbound = resources.R.string.status_unbound;

    public static int status_bound = resources.R.string.status_bound;

    public static int uninstall_blocked_tip = resources.R.string.uninstall_blocked_tip;

    public static int uninstall_dialog_title_format = resources.R.string.uninstall_dialog_title_format;

    /**
     * manager_uninstall_dialog_message and uninstall_dialog_message reference different entries
     * even though their names share a suffix.
     */
    public static int manager_uninstall_dialog_message = resources.R.string.manager_uninstall_dialog_message;

    public static int uninstall_dialog_message = resources.R.string.uninstall_dialog_message;

    public static int uninstall_dialog_confirm = resources.R.string.uninstall_dialog_confirm;

    /**
     * Any code that can see this class can overwrite uninstall_dialog_cancel at run time, as with
     * every field here. That redirects all later reads without touching resources.R.
     */
    public static int uninstall_dialog_cancel = resources.R.string.uninstall_dialog_cancel;
}
