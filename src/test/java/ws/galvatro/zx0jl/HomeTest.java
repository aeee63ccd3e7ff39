package ws.galvatro.zx0jl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void firstStartShowsFourSwitchesOn() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        int[] ids = { R.id.check_external_image, R.id.tip_view_file_image, R.id.prompt_opera_image,
                R.id.decom_prompt_image };
        for (int id : ids) {
            ImageView image = home.findViewById(id);
            assertEquals(View.VISIBLE, image.getVisibility());
            assertEquals(R.drawable.on, shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }
}
