/*
 * Provides the chat objects for an activity: a new BotMessageStoreImpl, and a ChatSessionHandler
 * built around whatever store is passed in.
 */
package di.component;

import app.chat.bot.BotMessageStore;
import app.chat.bot.BotMessageStoreImpl;
import app.chat.bot.ChatSessionHandler;
import app.chat.bot.WatsonInteractorImpl;

public class BaseActivityModule {

  BotMessageStore provideActivityHelper() {
    return new BotMessageStoreImpl();
  }

  ChatSessionHandler provideActivityPresenter(BotMessageStore botMessageStore) {
    return new WatsonInteractorImpl(botMessageStore);
  }
}
