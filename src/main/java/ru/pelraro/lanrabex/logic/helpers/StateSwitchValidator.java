/*
 * Checks switches of the notification logic state against a fixed table that maps each target
 * state to the states allowed to move into it. validate throws StateInvalidException for a
 * disallowed source or for a target missing from the table, and accepts any move from null.
 */
package ru.pelraro.lanrabex.logic.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;

public class StateSwitchValidator {

    /**
     * Keyed by target state; COMPLETED accepts every state, itself included.
     */
    public static Map<NotifyLogicStateEnum, EnumSet<NotifyLogicStateEnum>> transitionRules = new EnumMap<NotifyLogicStateEnum, EnumSet<NotifyLogicStateEnum>>(NotifyLogicStateEnum.class);

    static {
        transitionRules.put(NotifyLogicStateEnum.INITIAL, EnumSet.of(NotifyLogicStateEnum.NOTIFIED));
        transitionRules.put(NotifyLogicStateEnum.PRE_SHOW, EnumSet.of(NotifyLogicStateEnum.INITIAL));
        transitionRules.put(NotifyLogicStateEnum.WAITING_FOR_CONTENT, EnumSet.of(NotifyLogicStateEnum.INITIAL));
        transitionRules.put(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, EnumSet.of(NotifyLogicStateEnum.INITIAL, NotifyLogicStateEnum.LANDED));
        // Example: WAITING_FOR_CONTENT to NOTIFIED passes, while INITIAL to NOTIFIED throws.
        transitionRules.put(NotifyLogicStateEnum.NOTIFIED, EnumSet.of(NotifyLogicStateEnum.WAITING_FOR_CONTENT,
                NotifyLogicStateEnum.PRE_SHOW, NotifyLogicStateEnum.LANDED));
        transitionRules.put(NotifyLogicStateEnum.LANDED, EnumSet.of(NotifyLogicStateEnum.PRE_SHOW,
                NotifyLogicStateEnum.NOTIFIED, NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT));
        transitionRules.put(NotifyLogicStateEnum.COMPLETED, EnumSet.allOf(NotifyLogicStateEnum.class));
    }

    public static void validate(@Nullable NotifyLogicStateEnum from, @NonNull NotifyLogicStateEnum to) throws StateInvalidException {
        if (from == null) {
            // Initial set always allowed.
            return;
        }
        // The lookup is by target; moving from NOTIFIED to INITIAL passes because INITIAL lists
        // NOTIFIED.
        EnumSet<NotifyLogicStateEnum> states = transitionRules.get(to);
        if (states != null) {
            if (!states.contains(from)) {
                throw new StateInvalidException(String.format(Locale.US, "Invalid state switching from %s to %s", from, to));
            }
        } else {
            // A target without an entry is rejected whatever the source.
            throw new StateInvalidException(String.format(Locale.US, "Not found state %s in rules", to));
        }
    }

    public static final class StateInvalidException extends Exception {

        public StateInvalidException(String message) {
            super(message);
        }

    }

}
