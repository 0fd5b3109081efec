/*
 * Stand-in for the card-reader SDK's command packet (com.landicorp.mpos.reader.AbstractPacket):
 * a two-byte command code, a two-byte body length, then the body.
 */
package com.landicorp.mpos.reader;

public abstract class AbstractPacket {

    protected abstract int getCommand();

    protected abstract byte[] getBody() throws Exception;

    public byte[] toBytes() throws Exception {
        byte[] body = getBody();
        byte[] out = new byte[4 + body.length];
        out[0] = (byte) (getCommand() >> 8);
        out[1] = (byte) getCommand();
        out[2] = (byte) (body.length >> 8);
        out[3] = (byte) body.length;
        System.arraycopy(body, 0, out, 4, body.length);
        return out;
    }
}
