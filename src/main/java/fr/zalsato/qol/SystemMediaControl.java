/*
 * Reads and controls the system's current media session by calling Windows Runtime COM interfaces
 * through raw method-table slots via JNA. init must run first: it obtains the session manager
 * factory, waits for its RequestAsync result and stores the manager in a static field that every
 * later query and command starts from. invokeVtable makes each call and returns the raw HRESULT.
 * waitUntilCompleted polls async operations, and awaitAsyncResult unwraps their results. COM
 * pointers are released in finally blocks, except the thumbnail reference, which the caller hands
 * on to readThumbnailBytes.
 */
package fr.zalsato.qol;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayOutputStream;

public final class SystemMediaControl {

    private static final String SESSION_MANAGER_STATICS_IID = "2050c4ee-11a0-57de-aed7-c97c70338245";
    private static final String ASYNC_INFO_IID = "00000036-0000-0000-c000-000000000046";
    private static final String STREAM_IID = "0000000c-0000-0000-c000-000000000046";
    private static final String SESSION_MANAGER_CLASS_NAME =
            "Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager";

    /**
     * Slot indexes into each interface's method table. As in every COM interface, slot 2 is
     * Release and slot 0 (used directly in waitUntilCompleted) is QueryInterface. Several names
     * share a number because they address different interfaces.
     */
    private static final int VTBL_RELEASE = 2;
    private static final int VTBL_REQUEST_ASYNC = 6;
    private static final int VTBL_GET_CURRENT_SESSION = 6;
    private static final int VTBL_GET_APP_ID = 6;
    private static final int VTBL_TRY_GET_MEDIA_PROPERTIES = 7;
    private static final int VTBL_GET_PLAYBACK_INFO = 9;
    private static final int VTBL_TRY_SKIP_NEXT = 16;
    private static final int VTBL_TRY_SKIP_PREVIOUS = 17;
    private static final int VTBL_TRY_TOGGLE_PLAY_PAUSE = 20;
    private static final int VTBL_GET_TITLE = 6;
    private static final int VTBL_GET_ARTIST = 9;
    private static final int VTBL_GET_ALBUM = 10;
    private static final int VTBL_GET_THUMBNAIL = 15;
    private static final int VTBL_GET_PLAYBACK_STATUS = 7;
    private static final int VTBL_GET_STATUS = 7;
    private static final int VTBL_GET_RESULT = 8;
    private static final int VTBL_OPEN_READ_ASYNC = 6;
    private static final int VTBL_READ_STREAM = 3;

    public static final int VTBL_CLOSE = 4;
    /**
     * The cap is checked before each read, so a thumbnail stops growing once it reaches 8 MiB but
     * can pass it by up to one 64 KiB chunk.
     */
    private static final int MAX_THUMBNAIL_BYTES = 8 * 1024 * 1024;

    /**
     * Set by init and never released here. Every query and command dereferences it, so calling
     * them before init fails with a NullPointerException inside invokeVtable.
     */
    private static Pointer sessionManager;

    /**
     * thumbnail is a live COM reference, possibly null, that the receiver owns and must pass to
     * readThumbnailBytes or release.
     */
    public record MediaInfo(String title, String artist, String album, String app,
                            boolean playing, Pointer thumbnail) {}

    private SystemMediaControl() {
    }

    public static void init() {
        // Any non-negative result, plus one specific negative code, counts as success; any other
        // negative result aborts initialisation.
        int roInitializeResult = loadFunction("combase", "RoInitialize").invokeInt(new Object[] { 1 });
        if (roInitializeResult < 0 && roInitializeResult != -2147417850) {
            throw new IllegalStateException("RoInitialize " + formatHResult(roInitializeResult));
        }

        // The class name has to be wrapped in an HSTRING, which is deleted right after the factory
        // lookup whether or not the lookup succeeds.
        Pointer classNameHandle = createHString(SESSION_MANAGER_CLASS_NAME);
        PointerByReference factoryReference = new PointerByReference();
        try {
            checkHResult(
                    loadFunction("combase", "RoGetActivationFactory").invokeInt(new Object[] {
                            classNameHandle,
                            parseGuid(SESSION_MANAGER_STATICS_IID),
                            factoryReference
                    }),
                    "RoGetActivationFactory");
        } finally {
            deleteHString(classNameHandle);
        }

        try {
            PointerByReference asyncReference = new PointerByReference();
            checkHResult(invokeVtable(factoryReference.getValue(), VTBL_REQUEST_ASYNC, asyncReference), "RequestAsync");
            // Waits up to 5 seconds. A timeout or a failed result fetch yields null, which becomes
            // an exception, and the factory is released in either case.
            sessionManager = awaitAsyncResult(asyncReference.getValue(), 5000L);
            if (sessionManager == null) throw new IllegalStateException("gestionnaire multimédia indisponible");
        } finally {
            release(factoryReference.getValue());
        }
    }

    public static MediaInfo getCurrentMediaInfo() {
        PointerByReference sessionReference = new PointerByReference();
        checkHResult(invokeVtable(sessionManager, VTBL_GET_CURRENT_SESSION, sessionReference), "GetCurrentSession");
        Pointer session = sessionReference.getValue();
        // No active session is reported as null rather than as empty info.
        if (session == null) return null;

        try {
            String app = readHString(session, VTBL_GET_APP_ID);

            PointerByReference propertiesReference = new PointerByReference();
            checkHResult(invokeVtable(session, VTBL_TRY_GET_MEDIA_PROPERTIES, propertiesReference),
                    "TryGetMediaPropertiesAsync");
            // If the properties operation does not finish within 3 seconds, title, artist and
            // album stay empty, but app and playback state are still returned.
            Pointer properties = awaitAsyncResult(propertiesReference.getValue(), 3000L);

            String title = "";
            String artist = "";
            String album = "";
            Pointer thumbnail = null;

            if (properties != null) {
                try {
                    title = readHString(properties, VTBL_GET_TITLE);
                    artist = readHString(properties, VTBL_GET_ARTIST);
                    album = readHString(properties, VTBL_GET_ALBUM);

                    PointerByReference thumbnailReference = new PointerByReference();
                    // The thumbnail reference is not released here because it leaves in the
                    // returned record.
                    if (invokeVtable(properties, VTBL_GET_THUMBNAIL, thumbnailReference) >= 0) {
                        thumbnail = thumbnailReference.getValue();
                    }
                } finally {
                    release(properties);
                }
            }

            boolean playing = false;
            PointerByReference playbackInfoReference = new PointerByReference();
            if (invokeVtable(session, VTBL_GET_PLAYBACK_INFO, playbackInfoReference) >= 0
                    && playbackInfoReference.getValue() != null) {
                try {
                    IntByReference statusReference = new IntByReference();
                    if (invokeVtable(playbackInfoReference.getValue(), VTBL_GET_PLAYBACK_STATUS, statusReference) >= 0) {
                        // Only a status value of exactly 4 sets playing; any failure leaves it
                        // false.
                        playing = statusReference.getValue() == 4;
                    }
                } finally {
                    release(playbackInfoReference.getValue());
                }
            }
            return new MediaInfo(title, artist, album, app, playing, thumbnail);
        } finally {
            release(session);
        }
    }

    public static byte[] readThumbnailBytes(Pointer reference) {
        // Failures return null. The finally block releases the stream, the opened result and the
        // passed reference itself, so the reference must not be used after this call.
        if (reference == null) return null;

        Pointer openAsyncResult = null;
        Pointer stream = null;
        try {
            PointerByReference openReference = new PointerByReference();
            if (invokeVtable(reference, VTBL_OPEN_READ_ASYNC, openReference) < 0) return null;

            openAsyncResult = awaitAsyncResult(openReference.getValue(), 3000L);
            if (openAsyncResult == null) return null;

            PointerByReference streamReference = new PointerByReference();
            // Wraps the random access stream as a classic stream so it can be read with a plain
            // Read call.
            checkHResult(loadFunction("shcore", "CreateStreamOverRandomAccessStream").invokeInt(
                    new Object[] {
                            openAsyncResult,
                            parseGuid(STREAM_IID),
                            streamReference
                    }),
                    "CreateStreamOverRandomAccessStream");
            stream = streamReference.getValue();

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            Memory buffer = new Memory(64 * 1024L);
            IntByReference readReference = new IntByReference();
            // Reads in 64 KiB chunks, so a 200 KiB thumbnail arrives as 64, 64, 64 and 8 KiB. The
            // loop ends when Read returns a non-zero HRESULT or zero bytes, and it keeps any bytes
            // from that final call.
            while (body.size() < MAX_THUMBNAIL_BYTES) {
                readReference.setValue(0);
                int readResult = invokeVtable(stream, VTBL_READ_STREAM, buffer, (int) buffer.size(), readReference);
                int read = readReference.getValue();
                if (read > 0) body.write(buffer.getByteArray(0L, read), 0, read);
                if (readResult != 0 || read <= 0) break;
            }
            // An empty stream gives null, not an empty array.
            return body.size() > 0 ? body.toByteArray() : null;
        } finally {
            release(stream);
            release(openAsyncResult);
            release(reference);
        }
    }

    public static void togglePlayPause() {
        sendMediaCommand(VTBL_TRY_TOGGLE_PLAY_PAUSE);
    }

    public static void skipPrevious() {
        sendMediaCommand(VTBL_TRY_SKIP_PREVIOUS);
    }

    public static void skipNext() {
        sendMediaCommand(VTBL_TRY_SKIP_NEXT);
    }

    /**
     * Does nothing when there is no session or the call fails. Otherwise it waits up to 2 seconds
     * for the operation, ignores the outcome and releases the session.
     */
    private static void sendMediaCommand(int methodIndex) {
        PointerByReference sessionReference = new PointerByReference();
        if (invokeVtable(sessionManager, VTBL_GET_CURRENT_SESSION, sessionReference) < 0
                || sessionReference.getValue() == null) return;
        try {
            PointerByReference operationReference = new PointerByReference();
            if (invokeVtable(sessionReference.getValue(), methodIndex, operationReference) >= 0) {
                waitUntilCompleted(operationReference.getValue(), 2000L);
            }
        } finally {
            release(sessionReference.getValue());
        }
    }

    private static Function loadFunction(String library, String functionName) {
        return NativeLibrary.getInstance(library).getFunction(functionName);
    }

    /**
     * Reads the method-table pointer from the object's first word, then the function pointer at
     * methodIndex times the pointer size (slot 6 is offset 48 with 8-byte pointers). It calls that
     * function with the object prepended as the implicit this argument.
     */
    private static int invokeVtable(Pointer comObject, int methodIndex, Object... arguments) {
        Pointer vtable = comObject.getPointer(0L);
        Pointer method = vtable.getPointer((long) methodIndex * Native.POINTER_SIZE);
        Object[] invocationArguments = new Object[arguments.length + 1];
        invocationArguments[0] = comObject;
        System.arraycopy(arguments, 0, invocationArguments, 1, arguments.length);
        return Function.getFunction(method).invokeInt(invocationArguments);
    }

    public static void release(Pointer comObject) {
        // Null is ignored so that finally blocks can release pointers that were never assigned.
        if (comObject != null) invokeVtable(comObject, VTBL_RELEASE);
    }

    /**
     * Releases asyncOperation on every path; the caller owns the returned result pointer.
     */
    private static Pointer awaitAsyncResult(Pointer asyncOperation, long timeoutMillis) {
        if (asyncOperation == null) return null;
        try {
            if (!waitUntilCompleted(asyncOperation, timeoutMillis)) return null;
            PointerByReference resultReference = new PointerByReference();
            return invokeVtable(asyncOperation, VTBL_GET_RESULT, resultReference) >= 0
                    ? resultReference.getValue()
                    : null;
        } finally {
            release(asyncOperation);
        }
    }

    private static boolean waitUntilCompleted(Pointer asyncOperation, long timeoutMillis) {
        PointerByReference infoReference = new PointerByReference();
        // QueryInterface for the async info interface
        if (invokeVtable(asyncOperation, 0, parseGuid(ASYNC_INFO_IID), infoReference) < 0) return false;

        Pointer asyncInfo = infoReference.getValue();
        try {
            // Polls every 15 ms. Status 1 returns true, 0 keeps waiting until the deadline, and
            // any other value or a failed status call returns false; a 2000 ms timeout allows
            // about 133 polls.
            long deadline = System.currentTimeMillis() + timeoutMillis;
            IntByReference statusReference = new IntByReference();
            while (invokeVtable(asyncInfo, VTBL_GET_STATUS, statusReference) >= 0) {
                int status = statusReference.getValue();
                if (status == 1) return true;
                if (status != 0 || System.currentTimeMillis() > deadline) return false;
                try {
                    Thread.sleep(15L);
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return false;
        } finally {
            release(asyncInfo);
        }
    }

    private static Pointer createHString(String text) {
        PointerByReference resultReference = new PointerByReference();
        checkHResult(loadFunction("combase", "WindowsCreateString").invokeInt(
                new Object[] { new WString(text), text.length(), resultReference }), "WindowsCreateString");
        return resultReference.getValue();
    }

    private static void deleteHString(Pointer stringHandle) {
        if (stringHandle != null) loadFunction("combase", "WindowsDeleteString").invokeInt(new Object[] { stringHandle });
    }

    private static String readHString(Pointer comObject, int methodIndex) {
        PointerByReference stringReference = new PointerByReference();
        // Returns an empty string both when the getter fails and when it yields a null or empty
        // HSTRING.
        if (invokeVtable(comObject, methodIndex, stringReference) < 0) return "";
        Pointer stringHandle = stringReference.getValue();
        if (stringHandle == null) return "";
        try {
            IntByReference lengthReference = new IntByReference();
            Pointer rawBuffer = loadFunction("combase", "WindowsGetStringRawBuffer")
                    .invokePointer(new Object[] { stringHandle, lengthReference });
            if (rawBuffer == null || lengthReference.getValue() <= 0) return "";
            // The characters are copied before the finally block deletes the handle, since the raw
            // buffer belongs to the HSTRING.
            return new String(rawBuffer.getCharArray(0L, lengthReference.getValue()));
        } finally {
            deleteHString(stringHandle);
        }
    }

    /**
     * Builds the 16-byte binary GUID in native byte order: the first 8 hex digits as a 32-bit
     * value, the next two groups of 4 as 16-bit values, and the last 16 digits as 8 single bytes.
     */
    private static Memory parseGuid(String guidText) {
        String normalizedGuid = guidText.replace("-", "");
        Memory guidMemory = new Memory(16L);
        // Parsed as a long because a first group above 7fffffff would overflow Integer.parseInt.
        // The cast keeps the low 32 bits, so ffffffff becomes -1.
        guidMemory.setInt(0L, (int) Long.parseLong(normalizedGuid.substring(0, 8), 16));
        guidMemory.setShort(4L, (short) Integer.parseInt(normalizedGuid.substring(8, 12), 16));
        guidMemory.setShort(6L, (short) Integer.parseInt(normalizedGuid.substring(12, 16), 16));
        for (int byteIndex = 0; byteIndex < 8; byteIndex++) {
            guidMemory.setByte(8 + byteIndex,
                    (byte) Integer.parseInt(normalizedGuid.substring(16 + byteIndex * 2, 18 + byteIndex * 2), 16));
        }
        return guidMemory;
    }

    private static void checkHResult(int hresult, String operationName) {
        if (hresult < 0) throw new IllegalStateException(operationName + " " + formatHResult(hresult));
    }

    private static String formatHResult(int hresult) {
        // Prints the unsigned form as eight uppercase hex digits, so -1 becomes 0xFFFFFFFF.
        return String.format("0x%08X", hresult);
    }
}
