/*
 * Covers the session from the login screen: signing in with missing, wrong and right credentials,
 * the password reset dialog, a kept token accepted or refused, the update offer, refreshing the
 * dashboard and signing out. The tests that change the shared portal's data or its offline flag
 * put them back in finally blocks.
 */
package br.com.raldatix.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 1, 2, 3, 4, 6 and 7: sign in, password reset, saved session, update check, refresh, sign out. */
public class SessionTest extends AppDriver {
    @Test
    public void signsInKeepsTheTokenAndShowsTheDashboard() {
        launch();
        assertTrue(shows("E-mail ou usuario") && shows("Senha"));
        assertNotNull(all(ImageView.class).get(0).getDrawable());
        click("Entrar no app");
        assertEquals("Informe usuario e senha.", popup("Dados incompletos"));
        type("E-mail ou usuario", "maria");
        type("Senha", "errada");
        click("Entrar no app");
        assertEquals("Usuario ou senha invalidos.", popup("Acesso negado"));
        // The e-mail works where the username was tried, because the portal's account lookup
        // matches either one, ignoring case.
        type("E-mail ou usuario", "maria@aurora.test");
        type("Senha", "aurora123");
        click("Entrar no app");
        view("Ola, Maria Souza");
        // The kept token must be one that the portal issued at login.
        assertTrue(PORTAL.tokens.containsKey(prefs().getString("token", "")));
    }

    @Test
    public void sendsThePasswordResetLink() {
        launch();
        assertEquals("Informe seu e-mail ou usuario.", reset(""));
        assertEquals("Usuario nao encontrado.", reset("ninguem"));
        assertEquals("Verifique o e-mail do cadastro para redefinir sua senha.", reset("maria@aurora.test"));
    }

    private String reset(String user) {
        click("Esqueci minha senha");
        AlertDialog form = dialog("Redefinir senha");
        all(form.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(user);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Each input leads to a popup with its own title. An empty login is refused before
        // sending, because the portal would answer Usuario nao encontrado for it. An unknown login
        // is refused by the portal with 404, and a known one succeeds.
        return popup(user.isEmpty() ? "Dados incompletos" : user.equals("ninguem") ? "Falha ao enviar" : "Link enviado");
    }

    @Test
    public void aKeptTokenOpensTheDashboardAndARefusedOneIsDropped() throws Exception {
        signedIn();
        assertTrue(shows("Ola, Maria Souza"));
        // A token the portal never issued, so the next launch's dashboard request is answered with
        // 401.
        prefs().edit().putString("token", "expirado").apply();
        launch();
        assertEquals("Sessao invalida ou expirada.", popup("Sessao expirada"));
        assertTrue(shows("Entrar no app"));
        assertFalse(prefs().contains("token"));
    }

    @Test
    public void offersANewerVersion() throws Exception {
        // The live object inside the portal's data, so the puts below change what app-version
        // answers.
        JSONObject version = PORTAL.data.getJSONObject("app_version");
        try {
            // Raising the advertised code to 7 is expected to make the launch offer an update. The
            // finally block puts back 6 and force_update false for the other tests.
            version.put("latest_version_code", 7);
            launch();
            AlertDialog offer = dialog("Atualizacao disponivel");
            assertEquals(version.getString("message"), String.valueOf(org.robolectric.Shadows.shadowOf(offer).getMessage()));
            assertEquals(View.VISIBLE, offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(PORTAL.address + "/files/aurora-care.apk", opened());
            version.put("force_update", true);
            launch();
            // With force_update set, the decline button is hidden.
            assertEquals(View.GONE, dialog("Atualizacao disponivel").getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        } finally {
            version.put("latest_version_code", 6).put("force_update", false);
        }
    }

    @Test
    public void refreshReloadsTheDashboard() throws Exception {
        // Edited in place: the portal's /me answer takes the account's cliente object, so a
        // refresh shows the new name.
        JSONObject client = PORTAL.account("maria").getJSONObject("cliente");
        signedIn();
        try {
            client.put("nome", "Maria S. Lima");
            click("Atualizar");
            popup("Pronto");
            assertTrue(shows("Ola, Maria S. Lima"));
            // While offline is set, the portal closes each connection unanswered. The failed
            // refresh must keep the old screen and the token.
            PORTAL.offline = true;
            click("Atualizar");
            popup("Falha de conexao");
            assertTrue(shows("Ola, Maria S. Lima"));
            assertTrue(prefs().contains("token"));
        } finally {
            PORTAL.offline = false;
            client.put("nome", "Maria Souza");
        }
    }

    @Test
    public void signOutDropsTheToken() throws Exception {
        signedIn();
        click("Sair");
        assertTrue(shows("Entrar no app"));
        assertFalse(prefs().contains("token"));
    }
}
