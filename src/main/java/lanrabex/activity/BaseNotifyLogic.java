/*
 * Drives one notify message through a chain of states built by the subclass's LogicStateFactory.
 * Every transition travels as a posted NOTIFY_STATE_SWITCH message carrying data.getKey().
 * handleMessage checks that key and calls switchState under the switching flag, which validates
 * the move, swaps currentState, records data.state and may post a follow-up switch. Other message
 * types come back as NOTIFY_STATE_DELAYED_MESSAGE and go to the current state, whose answer can
 * post another switch. A failed switch ends in complete().
 */
package lanrabex.activity;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHandlerWrapper;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageRunnable;
import lanrabex.bus.MessageType;
import lanrabex.component.EventsStorage;
import lanrabex.core.HandlerProvider;
import lanrabex.factory.LogicStateFactory;
import lanrabex.session.ExceptionReporter;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.helpers.StateSwitchValidator;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public abstract class BaseNotifyLogic {

    /**
     * Filled by component.inject in the constructor; being Lazy, each dependency is resolved at
     * its first get().
     */
    @Inject
    public Lazy<MessageDispatcher> messageQueue;

    @Inject
    public Lazy<HandlerProvider> dispatcherProvider;

    @Inject
    public Lazy<EventsStorage> analytics;

    public final LogicStateFactory stateFactory;
    public final NotifyLogicData data;
    /**
     * Null until switchState first builds a state object; delayed messages reach a state only once
     * it is set.
     */
    public @Nullable NotifyLogicState currentState = null;

    /**
     * Held for the length of one switch; a switch request arriving while it is held is refused and
     * completes the message.
     */
    public final AtomicBoolean switching = new AtomicBoolean(false);

    public BaseNotifyLogic(LogicStateFactory stateFactory, NotifyLogicData data, NotifyApiComponent component) {
        this.stateFactory = stateFactory;
        this.data = data;

        component.inject(this);
    }

    /**
     * Posts a switch to the stored state rather than calling switchState; with currentState still
     * null, that first switch skips validation and just builds the state object.
     */
    public void initialize() {
        Logger.logVerboseFormat("BaseNotifyLogic", "Initialize message %s with state %s", data.getKey(), data.getState());
        final MessageHandlerWrapper dispatcher = dispatcherProvider.get().getDispatcher();
        dispatcher.post(new MessageRunnable(dispatcher, MessageHelper.createMessage(
                MessageType.NOTIFY_STATE_SWITCH,
                data.getKey(),
                data.getState()
        )));
    }

    /**
     * Returns true when the message is consumed: any switch request with the right key (even a
     * refused one), any other type (which is re-posted as delayed), or a delayed message that led
     * to a switch.
     */
    public boolean handleMessage(@NonNull Message virtualMessage) throws NotifyGcmMessage.IllegalContentException {
        final MessageType type = MessageHelper.getType(virtualMessage, "BaseNotifyLogic", MessageHelper.MessageMode.NORMAL);

        if (type == MessageType.NOTIFY_STATE_SWITCH) {
            String key = MessageHelper.getArg(virtualMessage, 0);

            // Arg 0 must match this message's key; TextUtils.equals also counts two nulls as a
            // match.
            if (!TextUtils.equals(data.getKey(), key)) {
                ExceptionReporter.reportSilent("BaseNotifyLogic", "Invalid id for state switch", new RuntimeException());
                return false;
            }

            final NotifyLogicStateEnum newState = MessageHelper.getArg(virtualMessage, 1);
            if (switching.compareAndSet(false, true)) {
                try {
                    switchState(newState);
                } catch (StateSwitchValidator.StateInvalidException e) {
                    // currentState keeps the old state here, since validation throws before
                    // anything is replaced.
                    complete();
                    ExceptionReporter.reportSilentFormat("BaseNotifyLogic", e, "Invalid state switching to %s", newState);
                } catch (Exception ex) {
                    // By this point currentState may already be the new state, if the failure came
                    // after the factory call.
                    Logger.logErrorFormat("BaseNotifyLogic", ex, "Failed to set state %s (%s)", currentState == null ? "null" : currentState.state, data.message.getMessageId());
                    complete();

                    ExceptionReporter.reportSilentFormat("BaseNotifyLogic", ex, "Failed set state %s", newState);
                    analytics.get().collectEvent("NotifyMessageErrorType", "InitError", null, data.message.getMetadataString(), 1);
                } finally {
                    // Releases the flag; if it was already false, something else cleared it during
                    // the switch, so the message is completed and reported.
                    if (!switching.compareAndSet(true, false)) {
                        complete();
                        ExceptionReporter.reportSilent("BaseNotifyLogic", "Someone has already switched state to false", new RuntimeException());
                    }
                }
            }
            else {
                complete();
                ExceptionReporter.reportSilent("BaseNotifyLogic", "Message already in switching state", new RuntimeException());
            }

            return true;

        } else if (type == MessageType.NOTIFY_STATE_DELAYED_MESSAGE) {
            // Arg 1 is the pooled copy made in the last branch; its own type is what the state
            // handles.
            Message msg = MessageHelper.getArg(virtualMessage, 1);
            MessageType realType = MessageHelper.getType(msg, "BaseNotifyLogic", MessageHelper.MessageMode.NORMAL);

            Logger.logDebugFormat("BaseNotifyLogic", "Handle delay message %s", realType);

            // No state, a null answer or the same state as now means nothing is posted and false
            // is returned.
            if (currentState != null) {
                NotifyLogicStateEnum gotoState = currentState.handleMessage(realType, msg);
                if (gotoState != null && gotoState != this.currentState.state) {
                    Logger.logDebugFormat("BaseNotifyLogic",
                            "An intention has occurred to change the state to %s from %s for %s (source: handleMessage)",
                            gotoState, this.currentState.state, data.getKey());

                    final MessageHandlerWrapper dispatcher = dispatcherProvider.get().getDispatcher();
                    dispatcher.post(new MessageRunnable(dispatcher, MessageHelper.createMessage(
                            MessageType.NOTIFY_STATE_SWITCH,
                            data.getKey(),
                            gotoState
                    )));
                    return true;
                }
            }

            return false;
        } else {
            /*
            Ниже происходит перекладывание сообщения, которое адресовано state объекту (но его еще нет)
            в виртуальное, которое будет передано позднее.
             */

            Logger.logDebugFormat("BaseNotifyLogic", "Delay message %s", type);
            // Only what and obj are copied; arg1, arg2, data and other fields of the incoming
            // message are not carried over.
            final Message delayedMessage = Message.obtain();
            delayedMessage.what = virtualMessage.what;
            delayedMessage.obj = virtualMessage.obj;

            final MessageHandlerWrapper dispatcher = dispatcherProvider.get().getDispatcher();
            dispatcher.post(new MessageRunnable(dispatcher, MessageHelper.createMessage(
                    MessageType.NOTIFY_STATE_DELAYED_MESSAGE,
                    data.getKey(),
                    delayedMessage
            )));

            return true;
        }
    }

    /**
     * Example: from A to B it validates A to B, calls A.onStateChanged(B), builds B, sets
     * data.state to B, logs an analytics event and posts any follow-up that B resolves from A.
     * Asking for the current state does nothing, not even the event.
     */
    public final void switchState(@NonNull NotifyLogicStateEnum nextState) throws NotifyGcmMessage.IllegalContentException, StateSwitchValidator.StateInvalidException {
        if (this.currentState == null || nextState != this.currentState.state) {
            final NotifyLogicStateEnum prevState;
            if (this.currentState != null) {
                // Runs before any change, so an illegal move leaves every field as it was.
                StateSwitchValidator.validate(this.currentState.state, nextState);
                this.currentState.onStateChanged(nextState);

                prevState = this.currentState.state;
            } else {
                prevState = null;
            }

            this.currentState = stateFactory.getLogicStateFromName(nextState, data);
            data.state = nextState;

            analytics.get().collectEvent("NotifyMessageStateChanged", nextState.toString(),  this.currentState.collectProps(), data.message.getMetadataString(), this.currentState.getJobPriority());

            Logger.logDebugFormat("BaseNotifyLogic", "Switch state for %s from %s to %s", data.getKey(), prevState, this.currentState.state);
            // resolveNextState may ask for a follow-up state at once. It is compared with
            // prevState, not the new state, so returning the new state still posts a switch, and
            // switchState then ignores it as equal. A null answer means no follow-up state, and
            // nothing is posted.
            NotifyLogicStateEnum pendingState = this.currentState.resolveNextState(prevState);
            this.currentState.postUpdateData();

            if (pendingState != null && pendingState != prevState) {
                Logger.logDebugFormat("BaseNotifyLogic",
                        "An intention has occurred to change the state to %s from %s for %s (source: init)",
                        pendingState, prevState, data.getKey());

                final MessageHandlerWrapper dispatcher = dispatcherProvider.get().getDispatcher();
                dispatcher.post(new MessageRunnable(dispatcher, MessageHelper.createMessage(
                        MessageType.NOTIFY_STATE_SWITCH,
                        data.getKey(),
                        pendingState
                )));
            }
        }
    }

    /**
     * Sends the update through the MessageDispatcher queue, not the handler dispatcher, and leaves
     * currentState unchanged.
     */
    public final void complete() {
        data.state = NotifyLogicStateEnum.COMPLETED;
        messageQueue.get().post(MessageHelper.createMessage(
                MessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA,
                data.getKey()
        ));
    }
}
