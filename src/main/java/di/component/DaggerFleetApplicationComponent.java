/*
 * Wires the dependency graph at three levels: an application component, a subcomponent for each
 * BaseActivity, and inside that a subcomponent for each VoiceAssistantFragment. The application
 * component injects FleetApplication with a DispatchingAndroidInjector whose map sends
 * BaseActivity to a factory for activity subcomponents. Each activity subcomponent injects its
 * activity with a dispatcher that also maps VoiceAssistantFragment, and it holds the activity's
 * cached store and chat handler. The fragment subcomponent builds a ChatbotPresenter from those
 * two objects and binds it into the fragment. Construction runs through builder(), then
 * application(...), then build().
 */
package di.component;

import app.chat.bot.BotMessageStore;
import app.chat.bot.ChatSessionHandler;
import app.chatbot.ChatbotPresenter;

import com.evvivan.smartfleet.ActivityInjector;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.FleetApplication;
import com.evvivan.smartfleet.FleetApplicationInjector;
import com.evvivan.smartfleet.voiceAssist.view.FragmentPresenterBinder;
import com.evvivan.smartfleet.voiceAssist.view.VoiceAssistantFragment;
import com.google.common.collect.ImmutableMap;

import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;

import dagger.internal.Preconditions;
import dagger.internal.Factory;
import dagger.internal.DoubleCheck;

import java.util.Map;

import javax.inject.Provider;

public final class DaggerFleetApplicationComponent {
  /**
   * Private, so the only way in is builder().
   */
  private DaggerFleetApplicationComponent() {
  }

  public static FleetApplicationComponent.FleetApplicationComponentBuilder builder() {
    return new FleetApplicationComponentBuilderImpl();
  }

  private static final class FleetApplicationComponentImpl implements FleetApplicationComponent {
    /**
     * Self reference handed to nested builders so they can reach
     * activitySubcomponentBuilderProvider.
     */
    private final FleetApplicationComponentImpl component = this;

    /**
     * Assigned once in initialize; each get returns a new builder, with nothing cached.
     */
    private Factory activitySubcomponentBuilderProvider;

    private FleetApplicationComponentImpl(FleetApplication applicationArg) {

      initialize(applicationArg);

    }

    private DispatchingAndroidInjector<Object> dispatchingAndroidInjector() {
      // Each call builds a new dispatcher from the activity map; the second map is empty.
      return DispatchingAndroidInjector_Factory.newInstance(activityInjectors(), ImmutableMap.of());
    }

    private void initialize(final FleetApplication applicationArg) {
      this.activitySubcomponentBuilderProvider = new Factory<BaseActivitySubcomponent.BaseActivitySubcomponentBuilder>() {
        @Override
        public BaseActivitySubcomponent.BaseActivitySubcomponentBuilder get() {
          return new BaseActivitySubcomponentBuilderImpl(component);
        }
      };
    }

    @Override
    public void inject(FleetApplication app) {
      injectFleetApplication(app);
    }

    private FleetApplication injectFleetApplication(FleetApplication instance) {
      // FleetApplicationInjector receives the dispatcher for this app instance.
      FleetApplicationInjector.injectDispatchingAndroidInjector(instance, dispatchingAndroidInjector());
      return instance;
    }

    private Map activityInjectors(
        ) {
      return ImmutableMap.of(BaseActivity.class, activitySubcomponentBuilderProvider);
    }

    private static final class BaseActivitySubcomponentBuilderImpl implements BaseActivitySubcomponent.BaseActivitySubcomponentBuilder {
      private final FleetApplicationComponentImpl component;

      private BaseActivitySubcomponentBuilderImpl(FleetApplicationComponentImpl component) {
        this.component = component;
      }

      @Override
      public BaseActivitySubcomponent create(BaseActivity seedInstance) {
        // A null activity fails here, before any module or subcomponent is created.
        Preconditions.checkNotNull(seedInstance);
        // Each activity gets a new module, so the cached providers below belong to that activity
        // alone.
        return new BaseActivitySubcomponentImpl(component, new BaseActivityModule(), seedInstance);
      }
    }

    private static final class BaseActivitySubcomponentImpl implements BaseActivitySubcomponent {
      /**
       * Self reference passed to fragment builders so they can read this subcomponent's providers.
       */
      private final BaseActivitySubcomponentImpl subcomponent = this;

      private final FleetApplicationComponentImpl component;

      private Provider voiceAssistantSubcomponentBuilderProvider;

      private Provider activityHelperProvider;

      private Provider activityPresenterProvider;

      private BaseActivitySubcomponentImpl(FleetApplicationComponentImpl component,
          BaseActivityModule baseActivityModuleParam, BaseActivity seedInstance) {
        this.component = component;

        initialize(baseActivityModuleParam, seedInstance);

      }

      private DispatchingAndroidInjector<Object> dispatchingAndroidInjector() {
        return DispatchingAndroidInjector_Factory.newInstance(injectorMap(), ImmutableMap.of());
      }

      private void initialize(final BaseActivityModule baseActivityModuleParam,
          final BaseActivity seedInstance) {
        // Each get returns a new builder that carries both enclosing components.
        this.voiceAssistantSubcomponentBuilderProvider = new Provider<VoiceAssistantSubcomponent.VoiceAssistantSubcomponentBuilder>() {
          @Override
          public VoiceAssistantSubcomponent.VoiceAssistantSubcomponentBuilder get() {
            return new VoiceAssistantSubcomponentBuilderImpl(component, subcomponent);
          }
        };
        // DoubleCheck keeps the first result, so every get within this activity subcomponent
        // returns the same BotMessageStore.
        this.activityHelperProvider = DoubleCheck.provider(BaseActivityModuleProvideHelperFactory.create(baseActivityModuleParam));
        // This line must come after the helper provider is assigned, because it captures that
        // provider. That is also how the chat handler receives the same cached store that
        // fragments later get.
        this.activityPresenterProvider = DoubleCheck.provider(BaseActivityModuleProvidePresenterFactory.create(baseActivityModuleParam, activityHelperProvider));
      }

      @Override
      public void inject(BaseActivity baseActivity) {
        injectBaseActivity(baseActivity);
      }

      private BaseActivity injectBaseActivity(BaseActivity instance) {
        ActivityInjector.inject(instance, dispatchingAndroidInjector());
        return instance;
      }

      private Map injectorMap(
          ) {
        // BaseActivity maps to the application-level factory, and VoiceAssistantFragment maps to
        // this activity's fragment builder.
        return ImmutableMap.of(BaseActivity.class, component.activitySubcomponentBuilderProvider, VoiceAssistantFragment.class, voiceAssistantSubcomponentBuilderProvider);
      }

      private static final class VoiceAssistantSubcomponentBuilderImpl implements VoiceAssistantSubcomponent.VoiceAssistantSubcomponentBuilder {
        private final FleetApplicationComponentImpl component;

        private final BaseActivitySubcomponentImpl baseActivitySubcomponent;

        private VoiceAssistantSubcomponentBuilderImpl(FleetApplicationComponentImpl component,
            BaseActivitySubcomponentImpl baseActivitySubcomponent) {
          this.component = component;
          this.baseActivitySubcomponent = baseActivitySubcomponent;
        }

        @Override
        public VoiceAssistantSubcomponent create(VoiceAssistantFragment seedInstance) {
          // A null fragment fails here, before anything is built.
          Preconditions.checkNotNull(seedInstance);
          // Each fragment gets a new module instance.
          return new VoiceAssistantSubcomponentImpl(component, baseActivitySubcomponent, new VoiceAssistantFragmentModule(), seedInstance);
        }
      }

      private static final class VoiceAssistantSubcomponentImpl implements VoiceAssistantSubcomponent {
        private final VoiceAssistantSubcomponentImpl subcomponent = this;

        private final FleetApplicationComponentImpl component;

        private final BaseActivitySubcomponentImpl baseActivitySubcomponent;

        /**
         * Holds the fragment module, not a fragment, despite the name.
         */
        private final VoiceAssistantFragmentModule voiceAssistantFragment;

        private VoiceAssistantSubcomponentImpl(FleetApplicationComponentImpl component,
            BaseActivitySubcomponentImpl baseActivitySubcomponent,
            VoiceAssistantFragmentModule voiceAssistantFragmentParam,
            VoiceAssistantFragment seedInstance) {
          this.component = component;
          this.baseActivitySubcomponent = baseActivitySubcomponent;
          this.voiceAssistantFragment = voiceAssistantFragmentParam;

        }

        @Override
        public void inject(VoiceAssistantFragment voiceAssistantFragment) {
          injectVoiceAssistantFragment(voiceAssistantFragment);
        }

        private VoiceAssistantFragment injectVoiceAssistantFragment(VoiceAssistantFragment instance) {
          // The presenter is built anew on each injection, but from the activity's cached handler
          // and store, so fragments in one activity share those two objects.
          FragmentPresenterBinder.bindPresenter(instance, presenter());
          return instance;
        }

        private ChatbotPresenter presenter() {
          // Casts are needed because the provider fields are raw Provider types.
          return VoiceAssistantFragmentModule_ProvidePresenterFactory.providePresenter(voiceAssistantFragment, (ChatSessionHandler) baseActivitySubcomponent.activityPresenterProvider.get(), (BotMessageStore) baseActivitySubcomponent.activityHelperProvider.get());
        }
      }
    }

  }

  private static final class FleetApplicationComponentBuilderImpl implements FleetApplicationComponent.FleetApplicationComponentBuilder {
    private FleetApplication application;

    @Override
    public FleetApplicationComponentBuilderImpl application(FleetApplication application) {
      // A null application is rejected at once rather than at build time.
      this.application = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public FleetApplicationComponent build() {
      // build fails if application(...) was never called.
      Preconditions.checkBuilderRequirement(application, FleetApplication.class);

      return new FleetApplicationComponentImpl(application);
    }
  }
}
