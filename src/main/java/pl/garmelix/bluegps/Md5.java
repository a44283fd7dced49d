/*
 * Computes an MD5 digest incrementally. updateRange and its wrappers feed bytes into the running
 * state, which transforms each full 64-byte block and keeps the partial tail in a buffer.
 * getDigest copies that state into scratch, pads the copy and finalises it, and then returns the
 * 16-byte result. Because of this, more input can still be added afterwards. The finished flag on
 * scratch caches the last result until new input or reset clears it.
 */
package pl.garmelix.bluegps;

public class Md5 {

    private class Md5State {
        /**
         * Total input length in bits, not bytes; updateInternal adds length << 3 to it on each
         * call.
         */
        private long count;
        /**
         * Starts true, and it is only tested on scratch. A fresh instance therefore depends on
         * reset() clearing it before the first getDigest.
         */
        private boolean finished = true;
        private int[] state = new int[4];
        /**
         * Holds the partial block; bytes wait here until 64 have been collected.
         */
        private byte[] buffer = new byte[64];

        /**
         * Creates a new instance.
         */
        private Md5State() {
            resetState();
        }

        /**
         * Copies every field, so getDigest can pad and finalise scratch without disturbing the
         * running state.
         */
        private void copyFrom(Md5State in) {
            System.arraycopy(in.buffer, 0, buffer, 0, buffer.length);
            System.arraycopy(in.state, 0, state, 0, state.length);
            finished = in.finished;
            count = in.count;
        }

        /**
         * Loads the fixed starting chaining values and zeroes the count. The buffer is left as it
         * is, because with count at zero later input overwrites it from index 0 before transform
         * reads it.
         */
        private void resetState() {
            state[0] = 1732584193;
            state[1] = -271733879;
            state[2] = -1732584194;
            state[3] = 271733878;
            count = 0;
        }
    }

    /**
     * getDigest always takes a prefix of 1 to 64 bytes: the 0x80 marker followed by zeros.
     */
    private static final byte[] PADDING = {
            (byte)0x80, (byte)0, (byte)0, (byte)0,  // 1-4
            (byte)0, (byte)0, (byte)0, (byte)0,     // 5-8
            (byte)0, (byte)0, (byte)0, (byte)0,     // 9-12
            (byte)0, (byte)0, (byte)0, (byte)0,     // 13-16
            (byte)0, (byte)0, (byte)0, (byte)0,     // 17-20
            (byte)0, (byte)0, (byte)0, (byte)0,     // 21-24
            (byte)0, (byte)0, (byte)0, (byte)0,     // 25-28
            (byte)0, (byte)0, (byte)0, (byte)0,     // 29-32
            (byte)0, (byte)0, (byte)0, (byte)0,     // 33-36
            (byte)0, (byte)0, (byte)0, (byte)0,     // 37-40
            (byte)0, (byte)0, (byte)0, (byte)0,     // 41-44
            (byte)0, (byte)0, (byte)0, (byte)0,     // 45-48
            (byte)0, (byte)0, (byte)0, (byte)0,     // 49-52
            (byte)0, (byte)0, (byte)0, (byte)0,     // 53-56
            (byte)0, (byte)0, (byte)0, (byte)0,     // 57-60
            (byte)0, (byte)0, (byte)0, (byte)0};    // 61-64

    /**
     * Each round step mixes in a message word and a constant, rotates left by n, and adds b. Int
     * overflow wraps modulo 2^32, as the digest arithmetic needs.
     */
    private static int roundF(int buf, int b, int c, int d, int x, int n, int y) {
        int v = buf + (b & c | ~b & d) + x + y;
        return ((v << n) | (v >>> (32 - n))) + b;
    }

    private static int roundG(int buf, int b, int c, int d, int x, int n, int y) {
        int v = buf + (b & d | c & ~d) + x + y;
        return ((v << n) | (v >>> (32 - n))) + b;
    }

    private static int roundH(int buf, int b, int c, int d, int x, int n, int y) {
        int v = buf + (b ^ c ^ d) + x + y;
        return ((v << n) | (v >>> (32 - n))) + b;
    }

    private static int roundI(int buf, int b, int c, int d, int x, int n, int y) {
        int v = buf + (c ^ (b | ~d)) + x + y;
        return ((v << n) | (v >>> (32 - n))) + b;
    }

    private Md5State state = new Md5State();
    /**
     * Receives a copy of state when a digest is finalised, so the running state keeps its unpadded
     * position.
     */
    private Md5State scratch = new Md5State();
    /**
     * A single reusable word array; toWords overwrites it on every call.
     */
    private int[] words = new int[16];

    public Md5() {
        // Besides resetting the chaining values, this clears scratch.finished so the first
        // getDigest actually pads and finalises.
        reset();
    }

    /**
     * Reads bytes little-endian, four per word. len must be a multiple of 4, and callers always
     * pass 64. It fills and returns the shared words field rather than a new array.
     */
    private int[] toWords(byte[] block, int len, int off) {
        for (int i = 0, j = 0; i < len; i += 4, j++) {
            words[j] = (block[i + off    ] & 0xff)            |
                       (block[i + off + 1] & 0xff) << 8       |
                       (block[i + off + 2] & 0xff) << 16      |
                       (block[i + off + 3] & 0xff) << 24;
        }
        return words;
    }

    /**
     * Splits the bit count into 8 bytes, least significant first. These form the last 8 bytes of
     * the final block.
     */
    private static byte[] lengthBytes(long cnt) {
        return new byte[] {
            (byte)(cnt & 0xff),         (byte)(cnt >>> 8 & 0xff),
            (byte)(cnt >>> 16 & 0xff),  (byte)(cnt >>> 24 & 0xff),
            (byte)(cnt >>> 32 & 0xff),  (byte)(cnt >>> 40 & 0xff),
            (byte)(cnt >>> 48 & 0xff),  (byte)(cnt >>> 56 & 0xff)
        };
    }

    /**
     * Writes each word out little-endian; with numBytes 16 it emits four words.
     */
    private static byte[] wordsToBytes(int[] w, int numBytes) {
        byte[] byteBuffer = new byte[numBytes];
        for (int i = 0, j = 0; i < numBytes; i += 4, j++) {
            byteBuffer[i]     = (byte)(w[j] & 0xff);
            byteBuffer[i + 1] = (byte)(w[j] >>> 8 & 0xff);
            byteBuffer[i + 2] = (byte)(w[j] >>> 16 & 0xff);
            byteBuffer[i + 3] = (byte)(w[j] >>> 24 & 0xff);
        }
        return byteBuffer;
    }

    /**
     * A one-shot helper; it uses a new instance so no earlier input is included.
     */
    public static byte[] digest(String str) {
        Md5 digester = new Md5();
        digester.updateString(str);
        return digester.getDigest();
    }

    private static String toHex(byte[] digest) {
        StringBuffer strBuf = new StringBuffer(2 * digest.length);
        for (byte b : digest) {
            // Masking avoids sign extension. Values below 16 get a leading zero so every byte
            // gives two characters, for example 0x0a gives "0a".
            int v = b & 0xff;
            if (v < 16) {
                strBuf.append("0");
            }
            strBuf.append(Integer.toHexString(v));
        }
        return strBuf.toString();
    }

    /**
     * Runs 64 steps in four groups of 16, each group with its own mixing function and message-word
     * order. It then adds the results into the chaining words.
     */
    private static void transform(Md5State state, int[] x) {

        int a = state.state[0],
            b = state.state[1],
            c = state.state[2],
            d = state.state[3];

        a = roundF(a, b, c, d, x[ 0],  7, -680876936);
        d = roundF(d, a, b, c, x[ 1], 12, -389564586);
        c = roundF(c, d, a, b, x[ 2], 17,  606105819);
        b = roundF(b, c, d, a, x[ 3], 22, -1044525330);
        a = roundF(a, b, c, d, x[ 4],  7, -176418897);
        d = roundF(d, a, b, c, x[ 5], 12,  1200080426);
        c = roundF(c, d, a, b, x[ 6], 17, -1473231341);
        b = roundF(b, c, d, a, x[ 7], 22, -45705983);
        a = roundF(a, b, c, d, x[ 8],  7,  1770035416);
        d = roundF(d, a, b, c, x[ 9], 12, -1958414417);
        c = roundF(c, d, a, b, x[10], 17, -42063);
        b = roundF(b, c, d, a, x[11], 22, -1990404162);
        a = roundF(a, b, c, d, x[12],  7,  1804603682);
        d = roundF(d, a, b, c, x[13], 12, -40341101);
        c = roundF(c, d, a, b, x[14], 17, -1502002290);
        b = roundF(b, c, d, a, x[15], 22,  1236535329);

        a = roundG(a, b, c, d, x[ 1],  5, -165796510);
        d = roundG(d, a, b, c, x[ 6],  9, -1069501632);
        c = roundG(c, d, a, b, x[11], 14,  643717713);
        b = roundG(b, c, d, a, x[ 0], 20, -373897302);
        a = roundG(a, b, c, d, x[ 5],  5, -701558691);
        d = roundG(d, a, b, c, x[10],  9,  38016083);
        c = roundG(c, d, a, b, x[15], 14, -660478335);
        b = roundG(b, c, d, a, x[ 4], 20, -405537848);
        a = roundG(a, b, c, d, x[ 9],  5,  568446438);
        d = roundG(d, a, b, c, x[14],  9, -1019803690);
        c = roundG(c, d, a, b, x[ 3], 14, -187363961);
        b = roundG(b, c, d, a, x[ 8], 20,  1163531501);
        a = roundG(a, b, c, d, x[13],  5, -1444681467);
        d = roundG(d, a, b, c, x[ 2],  9, -51403784);
        c = roundG(c, d, a, b, x[ 7], 14,  1735328473);
        b = roundG(b, c, d, a, x[12], 20, -1926607734);

        a = roundH(a, b, c, d, x[ 5],  4, -378558);
        d = roundH(d, a, b, c, x[ 8], 11, -2022574463);
        c = roundH(c, d, a, b, x[11], 16,  1839030562);
        b = roundH(b, c, d, a, x[14], 23, -35309556);
        a = roundH(a, b, c, d, x[ 1],  4, -1530992060);
        d = roundH(d, a, b, c, x[ 4], 11,  1272893353);
        c = roundH(c, d, a, b, x[ 7], 16, -155497632);
        b = roundH(b, c, d, a, x[10], 23, -1094730640);
        a = roundH(a, b, c, d, x[13],  4,  681279174);
        d = roundH(d, a, b, c, x[ 0], 11, -358537222);
        c = roundH(c, d, a, b, x[ 3], 16, -722521979);
        b = roundH(b, c, d, a, x[ 6], 23,  76029189);
        a = roundH(a, b, c, d, x[ 9],  4, -640364487);
        d = roundH(d, a, b, c, x[12], 11, -421815835);
        c = roundH(c, d, a, b, x[15], 16,  530742520);
        b = roundH(b, c, d, a, x[ 2], 23, -995338651);

        a = roundI(a, b, c, d, x[ 0],  6, -198630844);
        d = roundI(d, a, b, c, x[ 7], 10,  1126891415);
        c = roundI(c, d, a, b, x[14], 15, -1416354905);
        b = roundI(b, c, d, a, x[ 5], 21, -57434055);
        a = roundI(a, b, c, d, x[12],  6,  1700485571);
        d = roundI(d, a, b, c, x[ 3], 10, -1894986606);
        c = roundI(c, d, a, b, x[10], 15, -1051523);
        b = roundI(b, c, d, a, x[ 1], 21, -2054922799);
        a = roundI(a, b, c, d, x[ 8],  6,  1873313359);
        d = roundI(d, a, b, c, x[15], 10, -30611744);
        c = roundI(c, d, a, b, x[ 6], 15, -1560198380);
        b = roundI(b, c, d, a, x[13], 21,  1309151649);
        a = roundI(a, b, c, d, x[ 4],  6, -145523070);
        d = roundI(d, a, b, c, x[11], 10, -1120210379);
        c = roundI(c, d, a, b, x[ 2], 15,  718787259);
        b = roundI(b, c, d, a, x[ 9], 21, -343485551);

        state.state[0] += a;
        state.state[1] += b;
        state.state[2] += c;
        state.state[3] += d;
    }

    private void updateInternal(Md5State st, byte[] input, int offset, int length) {
        // Any new input invalidates a cached digest, so the next getDigest recomputes it.
        scratch.finished = false;

        // Clamps length so the read stays within input.
        if (offset + length > input.length) {
            length = input.length - offset;
        }

        int readIndex = 0;
        // Gives the position inside the partial block from the bytes seen so far. For example,
        // after 70 bytes the count is 560 bits, so bufferIndex is 6 and partLen is 58.
        int bufferIndex = (int)(st.count >>> 3 & 0x3F);
        st.count += length << 3;

        int partLen = 64 - bufferIndex;
        // Tops up the buffered block and transforms it, then transforms whole blocks straight from
        // input. Continuing the example with length 200: the blocks are 0..57, 58..121 and
        // 122..185, and the loop stops at i=186.
        if (length >= partLen) {
            System.arraycopy(input, offset, st.buffer, bufferIndex, partLen);
            transform(st, toWords(st.buffer, 64, 0));

            int i;
            for (i = partLen; i + 63 < length; i += 64) {
                transform(st, toWords(input, 64, i + offset));
            }

            bufferIndex = 0;
            readIndex += i;
        }

        // The remaining tail is kept in the buffer. In the example, bytes 186..199 land in
        // buffer[0..13], which matches 270 bytes mod 64 = 14.
        if (readIndex < length) {
            for (int i = readIndex; i < length; i++) {
                st.buffer[bufferIndex + i - readIndex] = input[i + offset];
            }
        }
    }

    public byte[] getDigest() {
        if (!scratch.finished) {
            scratch.copyFrom(state);

            // The bit count is captured before padding, because updateInternal increases it.
            long cnt = scratch.count;
            int bufIndex = (int)(cnt >>> 3 & 0x3FL);

            // Pads so that 56 bytes are used in the last block, leaving room for 8 length bytes.
            // bufIndex 10 pads 46 bytes, while bufIndex 60 pads 60 bytes, which runs into a second
            // block.
            int padLen = (bufIndex < 56) ? (56 - bufIndex) : (120 - bufIndex);

            updateInternal(scratch, PADDING, 0, padLen);
            updateInternal(scratch,lengthBytes(cnt), 0, 8);
            scratch.finished = true;
        }
        // Returns a new 16-byte array on every call, built from the cached finalised state.
        return wordsToBytes(scratch.state, 16);
    }

    public String hexDigest() {
        return toHex(getDigest());
    }

    public void reset() {
        state.resetState();
        scratch.finished = false;
    }

    public void updateString(String s) {
        // getBytes() uses the platform default charset, so non-ASCII text can hash differently
        // across platforms.
        updateBytes(s.getBytes());
    }

    public void updateBytes(byte[] b) {
        updateRange(b, 0, b.length);
    }

    public void updateRange(byte[] b, int offset, int len) {
        updateInternal(state, b, offset, len);
    }

    @Override
    public String toString() {
        // Reports the digest of the input so far without consuming it; more updates may follow.
        return hexDigest();
    }

}
