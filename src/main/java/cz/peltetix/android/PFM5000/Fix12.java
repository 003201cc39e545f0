/*
 * Builds, sends and checks the 12-byte command frames of a device protocol carried over
 * `bluetooth4000`. `command` fills the shared `buffer` with start byte 0xA5, sender, receiver
 * address, command code, three parameters and four data bytes, appends a checksum from `crc`, and
 * passes the frame through `sendData` and `writeFile`. Replies are checked in `receiveData` (start
 * byte 0x5A plus the same checksum), and `response` copies their fields into instance fields.
 * Block transfers split a length into commands of at most 128 bytes, and the float helpers convert
 * between IEEE floats and an exponent-first four-byte layout. `setBluetooth` must run before any
 * send.
 */
package cz.peltetix.android.PFM5000;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Fix12 {

    byte netAdr;
    byte recAdr;
    int timeOut;
    int timeWaiting;

    /**
     * XOR-ed into the 16-bit shift register in `crc` and `crcLen` whenever its top bit is set
     * before a shift.
     */
    public final int CRC_POLYNOM = 0xa300;
    public final byte ADR_PC = 2;

    public final byte CM_RESET = 0;
    public final byte CM_START = 1;
    public final byte CM_STOP = 2;
    public final byte CM_SAFE = 3;
    public final byte CM_TEST = 4;
    public final byte CM_READ_REG = 5;
    public final byte CM_WRITE_REG = 6;
    public final byte CM_READ_MEM = 7;
    public final byte CM_WRITE_MEM = 8;
    public final byte CM_READ_1024 = 9;
    public final byte CM_ERASE_FL = 10;
    /**
     * Shares code 10 with `CM_ERASE_FL`, just as `CM_MEASURE` below shares 13 with `CM_READ_16K`,
     * so a reply's command byte cannot tell such pairs apart.
     */
    public final byte CM_SERVISNI_MOD = 10;
    public final byte CM_READ_16K = 13;
    public final byte CM_SET_SPEED = 11;
    public final byte CM_ZERO = 20;
    public final byte CM_SET_SLEEP_TIME = 21;
    public final byte CM_SET_TIME = 22;
    public final byte CM_SET_DATE = 23;
    public final byte CM_START_RECORD = 29;
    public final byte CM_POWER_OFF = 30;
    public final byte CM_ERASE_RECORDS = 31;
    public final byte CM_STOP_RECORD = 32;
    public final byte CM_READ_ALL = 33;
    public final byte CM_READ_128 = 34;
    public final byte CM_WRITE_128 = 35;
    public final byte CM_SET_ROUTERS = 41;
    public final byte CM_READ_RSSI = 42;

    public final byte CM_BOOTMODE = 12;
    public final byte CM_MEASURE = 13;
    public final byte CM_SET_OUTPUT = 14;
    public final byte CM_CTI_MBUS = 15;
    public final byte CM_CTI_STX = 16;
    public final byte CM_WRITE_CODE = 20;


    public final byte RG_STATUS = 0;
    public final byte RG_ADR_FLASH = 1;
    public final byte RG_RINGS = 2;
    public final byte RG_MIN_HOD_DEN_MESIC = 3;
    public final byte RG_ROK = 4;

    public final byte CM_PRECTI_ADR_ID = 10;
    public final byte CM_ZMER_TEPL = 11;
    public final byte CM_ZMER_EN_OBJ = 12;
    public final byte CM_ZMER_BAT = 13;
    public final byte CM_PRECTI_CIT =14;
    public final byte CM_NULUJ_CIT = 15;
    public final byte CM_INIT_MBUS = 16;
    public final byte CM_GEN_PULZY = 17;
    public final byte CM_ZMER_CIT_AB = 18;

    public final byte RG_PFM_TLAK = 1;
    public final byte RG_ENERGIE = 1;
    public final byte RG_OBJEM = 2;
    public final byte RG_CITAC_A = 3;
    public final byte RG_CITAC_B = 4;

    public final byte RG_CAS_PROVOZU = 5;
    public final byte RG_VYSSI_T = 6;
    public final byte RG_NIZSI_T = 7;
    public final byte RG_VYKON = 8;
    public final byte RG_PRUTOK = 9;
    public final byte RG_BATERIE = 10;
    public final byte RG_ZAT_BATERIE = 11;
    public final byte RG_CITAC_1 = 12;
    public final byte RG_CITAC_2 = 13;
    public final byte RG_ADR_SON = 14;
    public final byte RG_ID_SON = 15;
    public final byte RG_PULZY1 = 16;
    public final byte RG_PULZY2 = 17;
    public final byte RG_PULZY3 = 18;

    public final byte RG_JEDNOTKY_E = 19;
    public final byte RG_JEDNOTKY_O = 20;
    public final byte RG_JEDNOTKY_A = 21;
    public final byte RG_JEDNOTKY_B = 22;

    /**
     * These are compared with `typReg` in `readReg`; the low three bits of a type give its byte
     * length, e.g. `TYP_FLOAT` 0x24 gives 4 and `TYP_WORD` 18 (0x12) gives 2.
     */
    public final byte TYP_4_BYTES = 4;
    public final byte TYP_3_BYTES = 3;
    public final byte TYP_BYTE = 1;
    public final byte TYP_INT = 2;
    public final byte TYP_WORD = 18;
    public final byte TYP_FLOAT = 0x24;
    public final byte TYP_IFLOAT = 0x34;  // Intel Float In Memory


    public final int extraBytesInResponse = 100;

    /**
     * `buffer` keeps the last outgoing frame, and `response` compares a reply's command byte with
     * `buffer[3]`, so no other frame may be built between sending and parsing.
     */
    byte buffer[] = new byte[1024];
    byte bufferExt [] = new byte[1024];
    /**
     * 129 bytes leave room for 128 data bytes plus their CRC byte.
     */
    byte buffer128 [] = new byte[129];

    public Ubyte ubyte = new Ubyte();
    Bluetooth4000 bluetooth4000 = null;

    Fix12 () {
        Init();
    }
    void setBluetooth(Bluetooth4000 bluetooth4000) {
        this.bluetooth4000 = bluetooth4000;
    }

    /**
     * Writes `number` as exponent first, then sign bit with the top mantissa bits, then the two
     * low mantissa bytes. For 1.0f the little-endian bytes are 00 00 80 3F: `intelExp0` = 1 and
     * `intelExp` = (0x3F << 1) + 1 = 0x7F, so `y` gets 7F 00 00 00.
     */
    void intelToPic (byte y[], int pos, float number) {
        byte intelX []= new byte[4];
        int intelExp0, intelExp, intelZn;

        ByteBuffer byteBuf = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        byteBuf.putFloat(number);
        ((Buffer) byteBuf).rewind();
        byteBuf.get(intelX);
        intelExp0 = (ubyte.seti(intelX[2]) & 0x80) / 128;
        intelExp = ((ubyte.seti(intelX[3]) & 0x7F) << 1) + intelExp0;
        intelZn = ubyte.seti(intelX[3]) & 0x80;
        y[pos+0] = ubyte.set(intelExp);
        y[pos+1]=  ubyte.set((intelX[2] & 0x7F) + intelZn);
        y[pos+2]= intelX[1];
        y[pos+3]= intelX[0];
    }

    /**
     * `ByteBuffer` is big-endian by default, so reversing the four bytes stores the float
     * little-endian: 1.0f (3F 80 00 00) becomes 00 00 80 3F.
     */
    void intelToIntel (byte y[], int pos, float number) {
        ByteBuffer byteBuf = ByteBuffer.allocate(16);
        byteBuf.putFloat(number);
        ((Buffer) byteBuf).rewind();
        for (int i = 0; i<4; i++) {
            y[pos+3-i] = byteBuf.get();
        }
    }

    /**
     * Inverse of `intelToPic`, rebuilding big-endian IEEE bytes. For 7F 00 00 00, `intel[0]` =
     * 0x7F >> 1 = 0x3F and `intel[1]` = (1 * 128) + 0 = 0x80, giving 3F 80 00 00, which `getFloat`
     * reads as 1.0.
     */
    public float picToIntel (byte buffer[], int pos) {
        byte byte4[] = new byte[4];
        int intel[] = new int[4];
        float value;
        ByteBuffer byteBuf = ByteBuffer.allocate(16);
        intel[0]= (ubyte.seti(buffer[pos+1]) & 0x80) + (ubyte.seti(buffer[pos+0]) >> 1);
        intel[1]= ((ubyte.seti(buffer[pos+0]) & 1) * 128) + (ubyte.seti(buffer[pos+1]) & 0x7f);
        intel[2]= ubyte.seti(buffer[pos+2]);
        intel[3]= ubyte.seti(buffer[pos+3]);

        for (int i=0;i<4;i++) {
            byte4[i] = ubyte.set(intel[i]);
        }

        byteBuf.put(byte4);
        value = byteBuf.getFloat(0);
        return value;
    }


    /**
     * Splits a 16-bit address for the `par2` and `par3` bytes of a frame: 0x1234 gives lo 0x34 and
     * hi 0x12.
     */
    byte loByte(int x){
        return (byte)(x&0xFF);
    }
    byte hiByte(int x){
        return (byte)((x>>8) &0xff);
    }

    void sleep(int mili){
    }

    /**
     * Byte counts returned by the last `readFile` for the main frame and for the extra block.
     */
    int nPocet;
    int nPocet2;

    void writeFile(byte buffer[], int count) {
        bluetooth4000.write(buffer, count);
    }
    int readFile(byte buffer[], int pocet) {
        return 0;
    }

    void setAdr(byte adr) {
        netAdr = adr;
    }
    void broadcast() {
        netAdr = 0x0;
    }
    void pointToPoint() {
        netAdr = 0x1;
    }




    void sendData(byte buffer[], int count) {
        writeFile(buffer, count);
    }

    /**
     * A frame is accepted only if 12 bytes arrive, it starts with 0x5A and byte 11 equals `crc`
     * over bytes 1 to 10. A `CM_READ_128` reply also needs `par1` (unsigned) data bytes plus one
     * CRC byte in `bufferExt`, checked with `crcLen`.
     */
    boolean receiveData(byte[] buffer) {
        boolean successCode = false;
        int len = 0;

        nPocet = readFile(buffer, 12); //receive response
        if ((nPocet >= 12) &&  //minimal response length
                (buffer[0]== 0x5A) &&
                (crc(buffer) == buffer[11])) {
            if (buffer[3]==CM_READ_128) { // response for command READ_128
                len = ubyte.seti(buffer[4]);
                nPocet2 = readFile(bufferExt, len+1); //receive extra bytes, len + crc
                if ((nPocet2 >= len+1) &&
                        (crcLen(bufferExt, len)==bufferExt[len])) {
                    successCode = true;
                }
            }
            else { //response for another commands than READ_128
                successCode = true;
            }
        }
        return successCode;
    } // receivedData

    /**
     * The caller's array must hold 1025 bytes: 1024 data bytes and the CRC at index 1024.
     */
    boolean receive1024(byte[] buffer) {
        nPocet = readFile(buffer, 1025);
        return (
                (nPocet >= 1025) &&
                        (crcLen(buffer,1024) == buffer[1024])
        );
    }

    boolean receive128(byte[] buffer) {
        nPocet = readFile(buffer, 129);
        return ((nPocet >= 129) &&
                (crcLen(buffer,128) == buffer[128]));
    }



    /**
     * `par1` is read unsigned, so a length of (byte)128 gives `lenExt` 128, not -128. A non-null
     * `data` needs at least four bytes. For `CM_WRITE_128` it also needs index `lenExt`, where the
     * block CRC overwrites the caller's byte. The result is always true.
     */
    boolean command(byte cmnd, byte par1, byte par2, byte par3, byte[] data){

        ubyte.set(par1);
        int lenExt = ubyte.integer();

        buffer[0] = (byte)0xA5;
        buffer[1] = ADR_PC;
        buffer[2] = netAdr; // adresa prijimace
        buffer[3] = cmnd;
        buffer[4] = par1;
        buffer[5] = par2;
        buffer[6] = par3;
        if (data == null) {
            buffer[7] = 0;
            buffer[8] = 0;
            buffer[9] = 0;
            buffer[10] = 0;
        } else {
            buffer[7] = data[0];
            buffer[8] = data[1];
            buffer[9] = data[2];
            buffer[10] = data[3];
        }
        // Must come after bytes 1 to 10 are filled, because crc(buffer) reads them.
        buffer[11] = crc(buffer);

        sendData(buffer, 12);

        // A write block follows the header as a second transmission of `lenExt` data bytes plus
        // its own CRC.
        if (cmnd == CM_WRITE_128) {
            data[lenExt] = crcLen(data, lenExt);
            sendData(data, lenExt+1);
        }

        return true;
    }

    /**
     * Filled by `response` from the most recent accepted reply.
     */
    byte par1, par2, par3; // za param strukturu
    byte length;
    byte typReg, jednotka;
    int responseByte, responseWord;

    /**
     * A reply is accepted when its receiver byte equals `netAdr`, or `netAdr` is 0 or 1 (broadcast
     * or point-to-point), and its command byte equals the command last sent in `buffer[3]`.
     */
    boolean response(byte[] bufferRead, int len) {   // bufferRead contains response from MCU
        boolean aka = false;
        if (len >= 12) {   //minimum response length is 12
            if ((bufferRead[2] == netAdr || netAdr <= 1)&&
                    (bufferRead[3] == buffer[3]))  { // success response
                par1 = bufferRead[4];
                length = bufferRead[4];
                par2 = bufferRead[5];
                par3 = bufferRead[6];
                if (bufferRead[3] == CM_READ_REG) { // command read reg. contain type and unit of register
                    // For register reads, byte 5 is the type code and its low three bits give the
                    // value length, while byte 6 holds the unit.
                    length = (byte)(bufferRead[5] & 0x07);
                    typReg = bufferRead[5];
                    jednotka = bufferRead[6];
                }
                // Bytes 7 and 8 form a little-endian word: 0x34 then 0x12 give `responseWord`
                // 0x1234.
                responseByte = ubyte.seti(bufferRead[7]);
                responseWord = (ubyte.seti(bufferRead[8])<<8) + responseByte;
                aka = true;
            }
        }

        return aka;
    }

    /**
     * Requires exactly 101 bytes: the first 100 are copied into `buffer128`, and the last must
     * equal their `crcLen`.
     */
    public boolean responseExtraBytes(byte[] bufferRead, int len) {
        boolean aka = false;
        if (len == 101)  {
            for (int i=0; i<100; i++) {
                buffer128[i] = bufferRead[i];
            }
            if (crcLen(buffer128, 100) == bufferRead[100]) { // crc already counted
                aka = true;
            }
        }
        return aka;
    }



    boolean cmReset()           { return command(CM_RESET, (byte)0, (byte)0, (byte)0, null); }
    boolean cmStart()           { return command(CM_START, (byte)0, (byte)0, (byte)0, null); }
    boolean cmStop()            { return command(CM_STOP, (byte)0, (byte)0, (byte)0, null); }
    boolean cmSafe()            { return command(CM_SAFE, (byte)0, (byte)0, (byte)0, null); }
    boolean cmTest()            { return command(CM_TEST, (byte)0, (byte)0, (byte)0, null); }

    boolean ReadReg(byte reg, byte[] uk)      { return command(CM_READ_REG, reg, (byte)0, (byte)0, uk); }

    /**
     * The type switch reads `typReg`, which only `response` sets, so the format follows the last
     * parsed reply. An unknown type gives "*****", and a failed send gives an empty string.
     */
    String readReg(byte reg) {
        byte buf[] = new byte[4];
        int intx;
        String radek = "";
        if (ReadReg(reg, buf)) {
            switch (typReg) {
                case TYP_BYTE:
                    radek = Byte.toString(buffer[1]);
                    break;
                case TYP_INT:
                    intx = buffer[1] + buffer[2] << 8;
                    radek = Integer.toString(intx);
                    break;
                case TYP_WORD:
                    intx = buffer[1] + buffer[2] << 8;
                    radek = Integer.toString(intx);
                    break;
                case TYP_FLOAT: {
                    float tempf = picToIntel(buf, 0);
                    radek = Float.toString(tempf);
                    break;
                }
                case TYP_IFLOAT: {
                    float tempf = picToIntel(buf, 0);
                    radek = Float.toString(tempf);
                    break;
                }
                default:
                    radek = "*****";
                    break;
            }
        }
        return radek;
    }

    boolean writeReg(byte reg, byte[] uk, byte typ, byte jed) {
        return command(CM_WRITE_REG, reg, typ, jed, uk);
    }
    boolean readMem(int adr, byte[] uk, byte len)             { return command(CM_READ_MEM, len, loByte(adr), hiByte(adr), uk); }
    boolean writeMem(int adr, byte[] uk, byte len)    {return command(CM_WRITE_MEM, len, loByte(adr), hiByte(adr), uk); }


    /**
     * Sends chunks of at most 128 bytes, advancing `adr` by 128 after each accepted command; only
     * the low 16 bits of `adr` go into the frame. `repeat` is never reset, so the fifth failure
     * overall returns false. With `len` 100, one command with `p1` = 100 is sent and the loop
     * ends.
     */
    boolean writeMemExt(long adr, byte[] uk, byte len)  {
        byte repeat = 4;
        byte p1, p2, p3;
        while (true) {
            int prikaz_len;
            if (len > 128)
                prikaz_len = 128;
            else
                prikaz_len = len;
            p1 = (byte)prikaz_len;
            p2 = loByte((int) adr);
            p3 = hiByte((int) adr);

            if (!command(CM_WRITE_128, p1, p2, p3, uk)) {
                if (repeat-- <= 0) {
                    return false;
                }
            } else {
                adr += 128;
                if (len > 128) {
                    len -= 128;
                } else {
                    len = 0;
                }
            }
            if (len <= 0) break;

        }
        return true;
    }

    /**
     * Same chunking as `writeMemExt`, but `repeat` starts at 3, so the fourth failure returns
     * false.
     */
    boolean readMemExt (long adr, byte[] uk, byte len) {

        byte repeat = 3;
        byte p1, p2, p3;
        while (true) {
            int prikaz_len;
            if (len > 128)
                prikaz_len = 128;
            else
                prikaz_len = len;
            p1 = (byte) prikaz_len;
            p2 = loByte((int) adr);
            p3 = hiByte((int) adr);

            if (!command(CM_READ_128, p1, p2, p3, uk)) {
                if (repeat-- <= 0) {
                    return false;
                }
            } else {
                adr += 128;
                if (len > 128) {
                    len -= 128;
                } else {
                    len = 0;
                }
            }
            if (len <= 0) break;

        }
        return true;
    }

    void waitMili(int cas)        {
        sleep(cas);
    }


    /**
     * Starts in point-to-point mode (`netAdr` 1), which makes `response` accept replies from any
     * receiver address.
     */
    void Init() {
        timeOut = 333;
        timeWaiting = 0;
        pointToPoint();
    }



    /**
     * MSB-first 16-bit CRC over bytes 1 to 10 only, leaving out the start byte and the checksum
     * slot. Each byte is OR-ed into the low eight bits before eight shifts, and the mask keeps the
     * register at 16 bits so the 0x8000 test sees the top bit. The result is the high byte.
     */
    byte crc(byte buffer[]) {
        int crc = 0x0;
        for (int i = 1; i < 11; i++) {
            ubyte.set(buffer[i]);
            crc |= ubyte.integer();
            for (int j = 0; j < 8; j++) {
                if (crc >= 0x8000) {
                    crc = ((crc << 1) ^ CRC_POLYNOM);
                } else {
                    crc <<= 1;
                }
                crc &= 0xFFFF;
            }
        }
        return (byte)(crc>>8);
    }


    /**
     * Same register and polynomial as `crc`, but over bytes 0 to `len` - 1; with `len` 0 the
     * result is 0.
     */
    byte crcLen(byte buffer[], int len) {
        int crc=0x0;
        for (int i = 0; i < len; i++) {
            ubyte.set(buffer[i]);
            crc |= ubyte.integer();
            for (int j=0; j<8; j++) {
                if (crc >= 0x8000) {
                    crc = ((crc << 1) ^ CRC_POLYNOM);
                }
                else {
                    crc <<= 1;
                }
                crc &= 0xFFFF;
            }
        }
        // high byte of the 16-bit CRC
        ubyte.set(crc);
        return ubyte.hi();

    }

    void flushOutBuffer() {
    }

}
