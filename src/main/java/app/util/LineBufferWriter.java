/*
 * A Writer that collects written characters and discards the collected text at each newline and on
 * flush or close; no shown method passes the text anywhere.
 */
package app.util;

import java.io.Writer;

public class LineBufferWriter
    extends Writer
{
    private StringBuilder mBuffer = new StringBuilder(128);
    private final String mTag;

    public LineBufferWriter(String tag)
    {
        mTag = tag;
    }

    private void clearBuffer()
    {
        if (mBuffer.length() > 0) {
            mBuffer.delete(0, mBuffer.length());
        }
    }

    @Override
    public void close()
    {
        clearBuffer();
    }

    @Override
    public void flush()
    {
        clearBuffer();
    }

    @Override
    public void write(char[] cbuf, int off, int len)
    {
        // Newlines themselves are never stored.
        int finish = off + len;
        for (int i = off; i < finish; ++i) {
            char c = cbuf[i];
            if (c == '\n') {
                clearBuffer();
            } else {
                mBuffer.append(c);
            }
        }
    }
}
