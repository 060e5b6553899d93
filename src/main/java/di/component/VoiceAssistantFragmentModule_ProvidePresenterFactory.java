/*
 * Static entry point that calls the module's presenter method with the given handler and store,
 * and fails if the module returns null. The class is abstract and is used here only through this
 * static method.
 */
package di.component;

import app.chat.bot.BotMessageStore;
import app.chat.bot.ChatSessionHandler;
import app.chatbot.ChatbotPresenter;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

public abstract class VoiceAssistantFragmentModule_ProvidePresenterFactory implements Factory<ChatbotPresenter> {
  public static ChatbotPresenter providePresenter(VoiceAssistantFragmentModule module, ChatSessionHandler helper, BotMessageStore botMessageStore) {
    return Preconditions.checkNotNullFromProvides(module.provideVoiceAssistantPresenter(helper, botMessageStore));
  }
}
