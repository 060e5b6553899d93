/*
 * Drives a chat screen: it saves the user's queries in BotMessageStore, hands them to
 * ChatSessionHandler, and shows stored messages and comma-separated suggestion chips on an
 * attached ChatbotView. Each request starts a watchdog thread that waits fifteen seconds. A reply
 * delivered through the handler cancels it, while a timeout can post a slow-network message back
 * through that same handler. The handler runs on the Looper of the thread that constructs the
 * presenter, and every view call is guarded because the view is null after detachView.
 */
package app.chatbot;

import org.joda.time.DateTime;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.BaseApplication;
import app.chat.bot.BotMessageStore;
import app.chat.bot.ChatSessionHandler;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;

import java.util.Arrays;
import java.util.List;

public class ChatbotPresenter {

    private ChatbotView view;
    private final ChatSessionHandler watsonService;
    private final BotMessageStore suggestionsRepository;

    public interface ChatbotView {
        void showMessage(String suggestions);

        void showSuggestionChips(List chips);

        void showResults(List chips);
    }

    public ChatbotPresenter(ChatSessionHandler watsonService,
                            BotMessageStore suggestionsRepository) {
        this.watsonService = watsonService;
        this.suggestionsRepository = suggestionsRepository;
        // handler is a field initializer, which Java runs before this constructor body, so it is
        // already set when it is bound here.
        watsonService.bindHandler(handler);
    }


    private InteractorWatchdog watchdog;

    /**
     * Synchronized with the timeout path so the watchdog field is swapped and cleared under the
     * same lock; any earlier watchdog is cancelled before being replaced.
     */
    private synchronized void startWatchdog(boolean showSlowNetworkMessage) {
        FileLogger.debug("WatsonPresenter", "startInteractorWatchDog interactorWatchDog " + watchdog);

        cancelWatchdog();
        watchdog = new InteractorWatchdog(15000, showSlowNetworkMessage);
        watchdog.start();
    }

    private void cancelWatchdog() {
        // Read once into a local so a concurrent change to watchdog cannot produce a null between
        // the check and the call.
        InteractorWatchdog current = watchdog;
        if (current != null) {
            current.cancel();
        }
    }

    public void attachView(ChatbotView view) {
        this.view = view;
        // Deletes messages older than midnight two days back; attached at any time on the 10th,
        // the cutoff is 00:00 on the 8th.
        suggestionsRepository.deleteMessagesBefore(DateTime.now().withTimeAtStartOfDay().minusDays(2).getMillis());

    }

    public void destroy() {
        watsonService.cleanup();
        cancelWatchdog();
    }

    public void connect() {
        if (watsonService.isReady())
            return;

        startWatchdog(false);
        // Opens a session with a null query; this watchdog never shows the slow-network message.
        watsonService.setSessionFlag(null, true);
    }

    public void loadSuggestions(final String suggestions) {
        suggestionsRepository.loadMessages(new BotMessageStore.MessagesCallback() {
            @Override
            public void onMessagesLoaded(List messages) {
                if (view != null) {
                    view.showResults(messages);
                    // Splitting ",," yields an empty array, so no chips are shown, while "a,b"
                    // shows two chips.
                    if (!TextUtils.isEmpty(suggestions)) {
                        String[] suggestion = suggestions.split(",");
                        if (suggestion.length > 0) {
                            view.showSuggestionChips(Arrays.asList(suggestion));
                        }
                    }
                }
            }
        });
    }

    public void clearChat() {
        suggestionsRepository.deleteMessagesBefore(Long.MAX_VALUE);
        watsonService.resetState();
    }

    public void sendQuery(String message, boolean isFromChips) {
        if (TextUtils.isEmpty(message)) return;
        suggestionsRepository.saveFlag(message, true);
        // Passing null refreshes the message list without showing chips.
        loadSuggestions(null);
        startWatchdog(true);
        watsonService.setSessionFlag(message, isFromChips);
    }

    public void detachView() {
        view = null;
    }

    // Waits for a reply; on timeout optionally posts the slow-network message.
    private class InteractorWatchdog extends Thread {


        private boolean cancelled = false;
        private final long timeoutMillis;
        private final boolean showSlowNetworkMessage;

        InteractorWatchdog(long timeoutMillis, boolean showSlowNetworkMessage) {
            this.timeoutMillis = timeoutMillis;
            this.showSlowNetworkMessage = showSlowNetworkMessage;
        }

        public void cancel() {
            FileLogger.debug("WatsonPresenter", "Watchdog cancel");
            // The flag is set before the interrupt so run sees it when the sleep is cut short.
            cancelled = true;
            interrupt();
        }

        @Override
        public void run() {
            try {
                FileLogger.debug("WatsonPresenter", "sleep timeout " + timeoutMillis);
                Thread.sleep(timeoutMillis);
            } catch (InterruptedException e) {
                FileLogger.debug("WatsonPresenter", "sleep interrupted isCancelled " + cancelled);
                // Restores the interrupt status that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            if (!cancelled) {
                FileLogger.debug("WatsonPresenter", "Watson request has timed out.");
                synchronized (ChatbotPresenter.this) {
                    // Clears the field only if no newer watchdog has replaced this one.
                    if (watchdog == InteractorWatchdog.this) {
                        watchdog = null;
                    }
                }
                if (showSlowNetworkMessage) {
                    // Saved with false, unlike the user queries that sendQuery saves with true.
                    suggestionsRepository.saveFlag(BaseApplication.getAppContext().getString(R.string.chatbot_slow_network_msg), false);
                    Message message = new Message();
                    message.what = 1;
                    message.obj = BaseApplication.getAppContext().getString(R.string.chatbot_slow_network_msg);
                    Bundle bundle = new Bundle();
                    bundle.putString("suggestions", AppPreferences.getInstance().getString("CHATBOT_PREF_SUGGESTIONS", null));
                    message.setData(bundle);
                    // Sent through the handler so the view update runs on the handler's thread
                    // rather than on this watchdog thread.
                    handler.sendMessage(message);
                }
            }
        }
    }


    private final Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (msg == null) {
                return false;
            }

            // Only what == 1 is acted on; any other message is still reported as handled.
            if (msg.what == 1) {
                if (msg.obj != null) {
                    String message = (String) msg.obj;
                    if (view != null) {
                        view.showMessage(message);
                    }
                }
                String suggestions = msg.getData().getString("suggestions");
                // Persisted so a later timeout can resend the same suggestions; a message without
                // them stores null.
                AppPreferences.getInstance().putString("CHATBOT_PREF_SUGGESTIONS", suggestions);
                loadSuggestions(suggestions);
                cancelWatchdog();
            }
            return true;
        }
    });

}
