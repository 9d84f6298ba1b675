package eu.melvono.scientific.funplayer.webradio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the in-stream (ICY) metadata of an Icecast or SHOUTcast web radio stream.
 * <p>
 * With the request header "Icy-MetaData: 1" the server answers with a header icy-metaint = N and
 * then inserts a metadata block after every N audio bytes. The block starts with one length byte
 * L, followed by 16*L bytes of text such as "StreamTitle='Artist - Title';StreamUrl='';", padded
 * with zero bytes.
 */
public class Icecast {

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 10000;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Icecast() {}

    /**
     * Opens the stream, reads the first metadata block and returns its key/value pairs, e.g.
     * {StreamTitle=Artist - Title, StreamUrl=}. The map is empty when the server sends no
     * icy-metaint header or the first block is empty (length byte 0). Runs blocking network I/O,
     * so it must not be called on the main thread.
     *
     * @throws IOException if the connection fails or the stream ends before the metadata block
     */
    public static Map<String, String> getMetadata(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setUseCaches(false);

        InputStream stream = null;
        try {
            // throws for HTTP error responses
            stream = connection.getInputStream();

            String metaIntHeader = connection.getHeaderField("icy-metaint");
            if (metaIntHeader == null) {
                return new HashMap<>();
            }
            int metaInt;
            try {
                metaInt = Integer.parseInt(metaIntHeader.trim());
            } catch (NumberFormatException e) {
                throw new IOException("Invalid icy-metaint header: " + metaIntHeader);
            }
            if (metaInt <= 0) {
                throw new IOException("Invalid icy-metaint header: " + metaIntHeader);
            }

            DataInputStream data = new DataInputStream(stream);
            // skip the audio bytes in front of the first metadata block
            data.readFully(new byte[metaInt]);

            int metadataLength = data.readUnsignedByte() * 16;
            byte[] metadata = new byte[metadataLength];
            data.readFully(metadata);

            // drop the zero padding at the end of the block
            int end = metadataLength;
            while (end > 0 && metadata[end - 1] == 0) {
                end--;
            }
            return parseMetadata(new String(metadata, 0, end, UTF_8));
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Parses "Key1='value 1';Key2='value 2';" into a map. A value ends at the first "';" after
     * its opening quote (or at the end of the text), so single quotes inside a title are kept.
     */
    static Map<String, String> parseMetadata(String text) {
        Map<String, String> result = new HashMap<>();
        int position = 0;
        int length = text.length();
        while (position < length) {
            int equals = text.indexOf('=', position);
            if (equals < 0) {
                break;
            }
            String key = text.substring(position, equals).trim();
            int valueStart = equals + 1;
            String value;
            if (valueStart < length && text.charAt(valueStart) == '\'') {
                valueStart++;
                int valueEnd = text.indexOf("';", valueStart);
                if (valueEnd < 0) {
                    // last value: strip a closing quote if there is one
                    valueEnd = text.endsWith("'") && length - 1 >= valueStart ? length - 1 : length;
                    value = text.substring(valueStart, valueEnd);
                    position = length;
                } else {
                    value = text.substring(valueStart, valueEnd);
                    position = valueEnd + 2;
                }
            } else {
                // unquoted value, ends at the next semicolon
                int valueEnd = text.indexOf(';', valueStart);
                if (valueEnd < 0) {
                    valueEnd = length;
                }
                value = text.substring(valueStart, valueEnd);
                position = valueEnd + 1;
            }
            if (key.length() > 0) {
                result.put(key, value);
            }
        }
        return result;
    }
}
