/*
 * Packs a message type and its arguments into an android.os.Message for the bus and unpacks them
 * again, so senders and handlers share one layout. createMessage writes the layout, and getArg and
 * getType read it back on the receiving side. getType also logs each handled message at the chosen
 * detail. The type and name tables are built once, when the class loads, and shared by all
 * callers.
 */
package lanrabex.bus;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

import lanrabex.session.Logger;

/**
 * Builds bus messages and reads them back. The type travels as Message.what = ordinal(); a single
 * argument travels as Message.obj itself, several arguments as an Object[] in Message.obj.
 */
public final class MessageHelper {

    /**
     * How much getType logs about the message it reads.
     */
    public enum MessageMode {
        NONE,
        NORMAL,
        EXTENDED
    }

    /**
     * Kept once because values() returns a new array on every call; getType indexes it by
     * Message.what.
     */
    public static final MessageType[] MESSAGE_TYPES = MessageType.values();

    /**
     * Names of the message types, indexed by ordinal.
     */
    public static String[] messageNames;

    static {
        // Filled by ordinal, so each slot holds the enum name of the type whose ordinal matches
        // its index.
        messageNames = new String[MESSAGE_TYPES.length];
        for (MessageType type : MESSAGE_TYPES) {
            messageNames[type.ordinal()] = type.name();
        }
    }

    private MessageHelper() {
    }

    @NonNull
    public static Message createMessage(@NonNull MessageType type, Object... args) {
        // Taken from the system message pool instead of being newly allocated.
        Message message = Message.obtain();
        message.what = type.ordinal();
        // With no arguments obj stays null, so getArg returns null for every index.
        if (args != null && args.length == 1) {
            message.obj = args[0];
        } else if (args != null && args.length > 1) {
            message.obj = args;
        }
        return message;
    }

    @Nullable
    public static <T> T getArg(@NonNull Message message) {
        return getArg(message, 0);
    }

    /**
     * Returns null when the message has no argument at this index.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T> T getArg(@NonNull Message message, int index) {
        if (message.obj instanceof Object[]) {
            Object[] args = (Object[]) message.obj;
            return index < args.length ? (T) args[index] : null;
        }
        // A single argument sits in obj directly, so only index 0 finds it and index 1 returns
        // null.
        return index == 0 ? (T) message.obj : null;
    }

    @NonNull
    public static MessageType getType(@NonNull Message message, @NonNull String tag, @NonNull MessageMode mode) {
        // Message.what must be an ordinal set by createMessage; any other value falls outside the
        // array and throws.
        MessageType type = MESSAGE_TYPES[message.what];
        if (mode == MessageMode.NORMAL) {
            Logger.logVerboseFormat(tag, "handle %s", type.name());
        } else if (mode == MessageMode.EXTENDED) {
            // Several arguments are printed element by element, because an Object[] would
            // otherwise print only as its type and hash.
            Object args = message.obj instanceof Object[] ? Arrays.toString((Object[]) message.obj) : message.obj;
            Logger.logVerboseFormat(tag, "handle %s (args: %s)", type.name(), args);
        }
        return type;
    }
}
