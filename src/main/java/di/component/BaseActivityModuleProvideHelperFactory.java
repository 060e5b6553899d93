/*
 * Dagger Factory for a BotMessageStore. Each get calls the module's provideActivityHelper, and a
 * null result fails at once. The static method lets callers build the store without creating a
 * factory instance.
 */
package di.component;

import app.chat.bot.BotMessageStore;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

public final class BaseActivityModuleProvideHelperFactory implements Factory<BotMessageStore> {
  private final BaseActivityModule module;

  public BaseActivityModuleProvideHelperFactory(BaseActivityModule module) {
    this.module = module;
  }

  public static BaseActivityModuleProvideHelperFactory create(BaseActivityModule module) {
    return new BaseActivityModuleProvideHelperFactory(module);
  }

  public static BotMessageStore provideActivityHelper(BaseActivityModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideActivityHelper());
  }

  @Override
  public BotMessageStore get() {
    return provideActivityHelper(module);
  }
}
