/*
 * Runs FelixExample with two requests and checks both greetings, so the activator's start and stop
 * through Felix run end to end.
 */
package com.zendanix.messaging.osgi;

import static org.junit.Assert.assertEquals;

import com.zendanix.messaging.example.FelixExample;

import java.util.Arrays;

import org.junit.Test;

public class MomActivatorTest {

	@Test
	public void felixStartsTheLibraryThroughTheActivator() throws Exception {
		assertEquals(Arrays.asList("world 1 -> Hello, world 1!", "world 2 -> Hello, world 2!"), FelixExample.run(2));
	}
}
