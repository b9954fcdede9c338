package com.telbevex.tankace;

import org.junit.Test;

/** The start: plays the script -Dkeys; -Dqualifiers (for instance notouch) is added to the device configuration. */
public class Play extends Game {
    @Test
    public void play() throws Exception {
        start(System.getProperty("qualifiers"));
        play(System.getProperty("keys", "3000 shot 6000 shot 5 1000 shot"));
    }
}
