/*
 * Drives one tutorial round trip between simulated watch and phone processes over the in-process
 * data layer. The watch, opening the send-message flow from the tutorial notification, must send
 * one start for the reply tutorial and one completion of step 0. Those two payloads then go to the
 * phone, which must mark the tutorial active with one step done and send neither back.
 */
package com.cymenex.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cymenex.Host;
import com.cymenex.androidwear.UI.AWActivitySendMessageFlow;
import com.cymenex.coffee.models.AWTutorial;
import com.google.android.gms.wearable.DataLayerHost;

import java.io.Serializable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialSyncTest {
	@Test
	public void watchTutorialProgressReachesThePhoneAndIsNotSentBack() throws Exception {
		// Watch: the background service starts the reply tutorial, and opening the flow from the
		// tutorial notification completes its first step.
		Host.newProcess();
		// The phone node is connected first because the data layer queues a message only for a
		// connected node, so the watch's sends would otherwise be dropped.
		DataLayerHost.connectNode(Host.PHONE);
		Host.startWatchViewService();
		Robolectric.buildActivity(AWActivitySendMessageFlow.class, new Intent(Host.app(), AWActivitySendMessageFlow.class)
				.putExtra(AWActivitySendMessageFlow.FROM_TUTORIAL_NOTIFICATION, true)).setup();
		List<DataLayerHost.SentMessage> fromWatch = DataLayerHost.takeMessages();
		List<Object> started = Host.sent(fromWatch, "/tutorialStarted");
		List<Object> steps = Host.sent(fromWatch, "/tutorialStepComplete");
		assertEquals(1, started.size());
		assertEquals(AWTutorialManager.TUTORIAL_REPLY, started.get(0));
		assertEquals(1, steps.size());
		assertEquals(Integer.valueOf(0), ((AWTutorial.Step.Descriptor) steps.get(0)).stepIndex);

		// Phone, from a fresh tutorial state: those two messages through WearManager.
		Host.newProcess();
		DataLayerHost.connectNode(Host.WATCH);
		Host.startPhoneService();
		// Clears what the phone sent while starting, so the later checks see only messages caused
		// by the two tutorial payloads.
		DataLayerHost.takeMessages();
		Host.toPhone("/tutorialStarted", (Serializable) started.get(0));
		Host.toPhone("/tutorialStepComplete", (Serializable) steps.get(0));

		assertTrue(AWTutorialManager.isTutorialActive(AWTutorialManager.TUTORIAL_REPLY));
		assertEquals(1, AWTutorialManager.getActiveTutorial().getNumCompletedSteps());
		List<DataLayerHost.SentMessage> fromPhone = DataLayerHost.takeMessages();
		assertEquals(0, Host.sent(fromPhone, "/tutorialStarted").size());
		assertEquals(0, Host.sent(fromPhone, "/tutorialStepComplete").size());
	}
}
