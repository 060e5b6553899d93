/*
 * Builds a new ChatbotPresenter from a given chat session handler and message store on every call.
 */
package di.component;

import app.chat.bot.BotMessageStore;
import app.chat.bot.ChatSessionHandler;
import app.chatbot.ChatbotPresenter;

public class VoiceAssistantFragmentModule {

  ChatbotPresenter provideVoiceAssistantPresenter(ChatSessionHandler helper,
      BotMessageStore botMessageStore) {
    return new ChatbotPresenter(helper, botMessageStore);
  }
}
