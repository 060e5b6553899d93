/*
 * Dagger-Android injector for VoiceAssistantFragment, with a nested factory type that creates one
 * injector for each fragment instance.
 */
package di.component;

import com.evvivan.smartfleet.voiceAssist.view.VoiceAssistantFragment;

import dagger.android.AndroidInjector;

public interface VoiceAssistantSubcomponent extends AndroidInjector<VoiceAssistantFragment> {
  interface VoiceAssistantSubcomponentBuilder extends AndroidInjector.Factory<VoiceAssistantFragment> {}
}
