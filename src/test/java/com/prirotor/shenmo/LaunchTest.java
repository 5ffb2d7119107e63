/*
 * Tests start-up. Launching reads configs.xml into Configs and Api. The version check reaches
 * alreadyNew, and the cover ViewFlipper reaches child 2. The first-start log line is sent once per
 * channel: not again on a later launch, but again once an updated configs.xml changes the channel.
 */
package com.prirotor.shenmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ViewFlipper;

import com.prirotor.shenmo.duoku.R;
import com.prirotor.shenmo.update.Api;
import com.prirotor.shenmo.update.Configs;

import gameserver.GameServer;

import org.junit.Test;

public class LaunchTest extends AppTest {

	@Test
	public void launchReadsSettingsShowsCoverAndChecksVersion() throws Exception {
		serveUpdate("resversion=0\n");
		MainActivity main = host.launch(new Intent());
		assertEquals("1001", Configs.getChannelid());
		assertEquals(5, Configs.getSdkid());
		assertEquals("http://127.0.0.1:18080/log", Api.LOG_SERVICE);
		// The backup update server address also comes from the settings read at launch.
		assertEquals("http://localhost:18080", Api.UPDATE_SERVICE2);
		// the SDK's init is followed by the storage check and the version check
		assertTrue(updateInfoIs(R.string.alreadyNew));
		ViewFlipper flipper = main.findViewById(R.id.ViewFlipper);
		assertTrue(host.waitFor(() -> flipper.getDisplayedChild() == 2, 8000));
	}

	@Test
	public void firstStartLogIsSentOncePerChannel() throws Exception {
		host.launch(new Intent());
		assertTrue(host.waitFor(() -> firstStartLogs() == 1, 5000));

		// Resetting isFirstOpenGame makes the next launch behave like a new process start. On the
		// same channel, no second line may appear within 1 s.
		MainActivity.isFirstOpenGame = true;
		host.launch(new Intent());
		Thread.sleep(1000);
		assertEquals(1, firstStartLogs());

		// an updated configs.xml of another channel
		updatedConfigs(">1001<", ">2002<");
		MainActivity.isFirstOpenGame = true;
		host.launch(new Intent());
		assertEquals("2002", Configs.getChannelid());
		assertTrue(host.waitFor(() -> firstStartLogs() == 2, 5000));
	}

	/**
	 * Counts the gathered server log lines that contain the step-1 new_account_step marker.
	 */
	private static int firstStartLogs() {
		int count = 0;
		for (String line : GameServer.logs.toArray(new String[0])) {
			if (line.contains("|new_account_step|1001|1|")) {
				count++;
			}
		}
		return count;
	}
}
