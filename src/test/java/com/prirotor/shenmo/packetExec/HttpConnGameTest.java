package com.prirotor.shenmo.packetExec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.prirotor.shenmo.AppTest;

import gameserver.GameServer;

import java.util.Arrays;

import org.junit.Test;

public class HttpConnGameTest extends AppTest {

	@Test
	public void frameCarriesTheEncodedLogToTheServer() throws Exception {
		// Each payload byte i (counting from 1) gains (i*i+4i)%10, so zeros give 5, 2, 1, 2, 5.
		assertArrayEquals(new byte[] { 5, 2, 1, 2, 5 }, HttpConnGame.encode(new byte[5]));
		new HttpConnGame("http://127.0.0.1:18080/log", "第一行\nsecond|2").sendRequest();
		assertEquals(Arrays.asList("第一行", "second|2"), GameServer.logs);
	}
}
