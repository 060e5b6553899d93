/*
 * Dagger Factory for the ChatSessionHandler. Each get first pulls a BotMessageStore from
 * helperProvider, passes it to provideActivityPresenter, and fails on a null result. Whether calls
 * share one store depends on the provider given; the activity subcomponent wraps that provider in
 * DoubleCheck, so there one store is reused.
 */
package di.component;

import app.chat.bot.BotMessageStore;
import app.chat.bot.ChatSessionHandler;

import dagger.internal.Preconditions;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class BaseActivityModuleProvidePresenterFactory implements Factory<ChatSessionHandler> {
  private final BaseActivityModule module;

  private final Provider<BotMessageStore> helperProvider;

  public BaseActivityModuleProvidePresenterFactory(BaseActivityModule module, Provider<BotMessageStore> helperProvider) {
    this.module = module;
    this.helperProvider = helperProvider;
  }

  public static BaseActivityModuleProvidePresenterFactory create(BaseActivityModule module, Provider<BotMessageStore> helperProvider) {
    return new BaseActivityModuleProvidePresenterFactory(module, helperProvider);
  }

  public static ChatSessionHandler providePresenter(BaseActivityModule instance, BotMessageStore helper) {
    return Preconditions.checkNotNullFromProvides(instance.provideActivityPresenter(helper));
  }

  @Override
  public ChatSessionHandler get() {
    return providePresenter(module, helperProvider.get());
  }
}
