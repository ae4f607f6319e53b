package br.com.raldatix.plus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void opensOnTheLoginScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        StringBuilder seen = new StringBuilder();
        ImageView[] logo = new ImageView[1];
        walk(root, seen, logo);
        assertTrue(seen.toString(), seen.toString().contains("E-mail ou usuario|"));
        assertTrue(seen.toString().contains("Senha|"));
        assertTrue(seen.toString().contains("Entrar no app|"));
        assertNotNull(logo[0].getDrawable());
    }

    private void walk(View v, StringBuilder seen, ImageView[] logo) {
        if (v instanceof TextView) seen.append(((TextView) v).getText()).append('|').append(((TextView) v).getHint()).append('|');
        if (v instanceof ImageView) logo[0] = (ImageView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), seen, logo);
    }
}
