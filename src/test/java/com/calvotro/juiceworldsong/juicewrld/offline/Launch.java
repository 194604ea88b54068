package com.calvotro.juiceworldsong.juicewrld.offline;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host and prints what the screen shows. Not a test: run it
 * by name, with mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Host host = new Host();
        Audioplayer_1596170134_badecc3aee screen =
                Robolectric.buildActivity(Audioplayer_1596170134_badecc3aee.class).setup().get();
        // Runs what the screen started at launch, so the list is filled before it is printed.
        host.runServices();
        System.out.println(screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.track_list);
        // getChildCount counts only the rows the RecyclerView has laid out, which can be fewer
        // than the tracks.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.track_title)).getText()
                    + "  [" + ((TextView) row.findViewById(R.id.track_status)).getText() + "]");
        }
    }
}
