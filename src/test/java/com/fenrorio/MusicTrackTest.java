/*
 * Checks the engine's music tracking: beat and dance files whose lines are positions in the same
 * unit as the progress reports, each handed out as Base64 text in position order as reported
 * playback passes it. When stopped, the engine hands out a reset string. Between reports the
 * engine's own clock advances the position and sends progress to Unity at a tick set by the
 * quality level.
 */
package com.fenrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenrorio.impl.MTBTrackEngineImpl;
import com.fenrorio.unity.ITrackEngineDelegate;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicTrackTest extends FenroRioTestBase {
    private final List<String> infos = new CopyOnWriteArrayList<>();

    /* the app's player reports its position every 40 ms */
    private static void play(MTBTrackEngine engine, int from, int to) {
        // Reports run from from to to inclusive in steps of 40, so play(engine, 0, 360) sends ten
        // reports.
        for (int position = from; position <= to; position += 40) {
            engine.updateMusicPlayProgress(position, 10000);
            waitFor(40);
        }
    }

    private List<String> decodedInfos() {
        // Each info decodes to the file line it came from, as UTF-8 text.
        return infos.stream().map(info -> new String(Base64.getDecoder().decode(info), StandardCharsets.UTF_8)).toList();
    }

    @Test
    public void beatsArriveInOrderUntilStopped() throws Exception {
        MTBTrackEngine engine = engine();
        // The file lists 100, 300, 200, but playing to 360 hands out all three sorted.
        assertEquals(0, engine.startTrackMusicBeat(write("song.beat", "100\n300\n200\n"), info -> infos.add(info.mBeatInfoBase64Str)));
        play(engine, 0, 360);
        await(() -> infos.size() == 3);
        assertEquals(List.of("100", "200", "300"), decodedInfos());

        // After reports stop, recv 14 is counted and then counted again 200 ms later; the count
        // must not grow, so no progress goes out while the player is paused.
        waitFor(500);
        long progressSent = unityGot("recv 14#");
        waitFor(200);
        assertEquals("no progress goes out while the player is paused", progressSent, unityGot("recv 14#"));

        // Stopping hands out the reset string as the fourth info and sends sync call 11; playing
        // again afterwards adds nothing.
        assertEquals(0, engine.stopTrackMusicBeat());
        assertEquals(MTBTrackEngineImpl.getResetString(), infos.get(3));
        assertEquals(1, unityGot("sync call 11#", "-> 0"));
        play(engine, 0, 360);
        assertEquals(4, infos.size());
    }

    @Test
    public void dancesArriveUntilStopped() throws Exception {
        MTBTrackEngine engine = engine();
        assertEquals(0, engine.startTrackMusicDance(write("song.dance", "50\n150\n"), info -> infos.add(info.mMusicInfoBase64Str)));
        play(engine, 0, 200);
        await(() -> infos.size() == 2);
        assertEquals(List.of("50", "150"), decodedInfos());
        assertEquals(0, engine.stopTrackMusicDance());
        assertEquals(MTBTrackEngineImpl.getResetString(), infos.get(2));
        assertEquals(1, unityGot("sync call 13#", "-> 0"));

        // A null dance path still returns 0 but hands out nothing, so the count stays at three.
        assertEquals("no dance file plays none", 0, engine.startTrackMusicDance(null, info -> infos.add(info.mMusicInfoBase64Str)));
        play(engine, 0, 200);
        assertEquals(3, infos.size());
    }

    @Test
    public void badMusicStartsAreRefused() throws Exception {
        MTBTrackEngine engine = engine();
        String missing = tmp.getRoot() + "/missing.beat";
        // A missing file gives -20, an empty path or null consumer -2, and content Unity cannot
        // parse returns Unity's 1.
        assertEquals(-20, engine.startTrackMusicBeat(missing, info -> { }));
        assertEquals(-2, engine.startTrackMusicBeat("", info -> { }));
        assertEquals(-2, engine.startTrackMusicBeat(write("song.beat", "100"), null));
        assertEquals(-20, engine.startTrackMusicDance(missing, info -> { }));
        assertEquals("Unity cannot read it", 1, engine.startTrackMusicBeat(write("bad.beat", "one"), info -> { }));
    }

    @Test
    public void beatAndDanceHandedToARoleReachUnity() throws Exception {
        startService();
        MTBAvatarRole role = service.createAvatarRole(write("avatar.bundle", "avatar"), "r1");
        MTBMusicBeatInfo beat = new MTBMusicBeatInfo();
        beat.mBeatInfoBase64Str = "YmVhdA==";
        MTBMusicDanceInfo dance = new MTBMusicDanceInfo();
        dance.mMusicInfoBase64Str = "ZGFuY2U=";
        // A role sends beat info as recv 3 and dance info as recv 2, each with its uid and the
        // Base64 text unchanged.
        assertEquals(0, role.updateMusicBeatInfo(beat));
        assertEquals(0, role.updateMusicDanceInfo(dance));
        await(() -> unityGot("recv 2#") > 0);
        assertEquals(1, unityGot("recv 3#", "\"uid\":\"r1\"", "YmVhdA=="));
        assertEquals(1, unityGot("recv 2#", "\"uid\":\"r1\"", "ZGFuY2U="));
    }

    @Test
    public void playPositionPausesAndRestarts() throws Exception {
        MTBTrackEngine engine = engine();
        // The engine also implements ITrackEngineDelegate. Each call advances by the step it is
        // given after first returning the reported position, so the calls give 5000 and then 5040;
        // a report lower than the clock restarts it at 1000.
        ITrackEngineDelegate clock = (ITrackEngineDelegate) engine;
        engine.updateMusicPlayProgress(5000, 10000);
        assertEquals(5000, clock.getMusicCurrentPlayProgress(40));
        assertEquals(5040, clock.getMusicCurrentPlayProgress(40));
        engine.updateMusicPlayProgress(1000, 10000);
        assertEquals("a position that goes back restarts the clock", 1000, clock.getMusicCurrentPlayProgress(40));

        // After 450 ms of real time with no report, the clock reads 0 by the second call.
        Thread.sleep(450);
        clock.getMusicCurrentPlayProgress(40);
        assertEquals(0, clock.getMusicCurrentPlayProgress(40));
    }

    @Test
    public void qualityLevelSetsTheTick() throws Exception {
        MTBTrackEngine engine = engine();
        // At level 2 the tick after a report at 1000 carries 1066, a step of 66; the level is set
        // back to 0 at the end.
        assertEquals(0, service.setQualityLevel(2));
        assertEquals(0, engine.startTrackMusicBeat(write("song.beat", "100"), info -> { }));
        engine.updateMusicPlayProgress(1000, 10000);
        waitFor(200);
        assertTrue("a 66 ms tick at 15 fps", unityGot("recv 14#", "\"current\":1066") > 0);
        assertEquals(0, service.setQualityLevel(0));
    }
}
