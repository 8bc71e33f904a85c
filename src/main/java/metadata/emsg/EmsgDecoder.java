/*
 * Turns a metadata input buffer into a Metadata holding one EventMessage. decode wraps the
 * buffer's backing array, and parseEventMessage reads the fields in order from position zero.
 */
package metadata.emsg;

import androidx.media3.extractor.metadata.MetadataInputBuffer;

import androidx.media3.extractor.metadata.SimpleMetadataDecoder;

import androidx.media3.common.util.ParsableByteArray;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.emsg.EventMessage;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class EmsgDecoder extends SimpleMetadataDecoder {

    // Two strings and two 8-byte longs, then the rest of the data as the message payload.
    public static EventMessage parseEventMessage(ParsableByteArray parsableByteArray) {
        String schemeIdUri = parsableByteArray.readNullTerminatedString();
        // getClass throws NullPointerException if no string could be read, so the parse stops
        // there.
        schemeIdUri.getClass();
        String value = parsableByteArray.readNullTerminatedString();
        value.getClass();
        long durationMs = parsableByteArray.readLong();
        long id = parsableByteArray.readLong();
        // Everything from the current position up to limit becomes the payload, which may be
        // empty.
        byte[] messageData = Arrays.copyOfRange(parsableByteArray.getData(), parsableByteArray.getPosition(), parsableByteArray.limit());
        return new EventMessage(schemeIdUri, value, durationMs, id, messageData);
    }

    @Override
    public final Metadata decode(MetadataInputBuffer decoderInputBuffer, ByteBuffer byteBuffer) {
        // Reads the backing array from index 0 to limit, so the buffer must expose an accessible
        // array.
        return new Metadata(parseEventMessage(new ParsableByteArray(byteBuffer.array(), byteBuffer.limit())));
    }
}
