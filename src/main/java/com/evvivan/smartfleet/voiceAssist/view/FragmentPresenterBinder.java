/*
 * Assigns a presenter to a fragment's package-visible field from outside the fragment, with no
 * null check.
 */
package com.evvivan.smartfleet.voiceAssist.view;

import app.chatbot.ChatbotPresenter;

public abstract class FragmentPresenterBinder
{
    public static void bindPresenter(VoiceAssistantFragment instance, ChatbotPresenter presenter)
    {
        instance.presenter = presenter;
    }
}
