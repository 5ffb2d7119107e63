/*
 * Posts the stored log text to the stored URL as one binary frame. writeToStream packs the text,
 * encode shifts its bytes in place, and sendRequest writes a 0xae byte, the int length, the
 * encoded bytes and a 0xaf byte. The response code is read but ignored, and the connection is
 * disconnected in a finally block once setup succeeds.
 */
package com.prirotor.shenmo.packetExec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnGame {
    private HttpURLConnection httpConn;
    private DataOutputStream dos;
    private String url;
    private String log;
    public HttpConnGame(String url, String log) {
        this.url = url;
        this.log = log;
    }

    /**
     * Writes a short 2 and then writeUTF's 2-byte length plus modified UTF-8 text, so "ab" gives 6
     * bytes.
     */
    public byte[] writeToStream() throws IOException{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeShort(2);
        dos.writeUTF(log);
        return bos.toByteArray();
    }

    public static byte[] encode(byte[] input)
    {
        for (int i = 1;i <= input.length; i++)
        {
            // Adds (i*i+4i)%10 to the byte at 1-based position i, changing input in place. The
            // first three offsets are 5, 2 and 1, and the byte cast wraps on overflow.
            input[i-1] = (byte) (input[i-1] + (i * i + i * 4) % 10);
        }
        return input;
    }

    public void sendRequest() throws IOException, InstantiationException, IllegalAccessException
    {
        byte[] datas = this.writeToStream();

        URL u = new URL(this.url);
        httpConn = (HttpURLConnection) u.openConnection();
        httpConn.setConnectTimeout(10000);
        httpConn.setReadTimeout(5000);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setUseCaches(false);
        httpConn.setRequestMethod("POST");

        try {
            dos = new DataOutputStream(httpConn.getOutputStream());
            dos.writeByte(0xae);
            datas = encode(datas);
            // encode keeps the array size, so this length equals the plain payload length.
            dos.writeInt(datas.length);
            dos.write(datas);
            dos.writeByte(0xaf);
            dos.flush();
            dos.close();
            httpConn.getResponseCode();
        } finally {
            httpConn.disconnect();
        }
    }
}
