/*
 * Checks the signed-in dashboard, the seven bottom-menu items and their highlight, and the
 * first-run tour. The tour test covers its step counter, the screen each step moves to, its skip
 * button, and the tutorial_done preference that keeps it from coming back.
 */
package br.com.raldatix.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Jobs 5, 8 and 17: the dashboard, the bottom menu and the first-run tour. */
public class DashboardTest extends AppDriver {
    /**
     * The background color that only the active menu item is expected to have.
     */
    private static final int ORANGE = Color.rgb(255, 122, 0);

    @Test
    public void showsTheSubscriptionCountersAndWhatMattersNow() throws Exception {
        signedIn();
        ViewFlipper carousel = all(ViewFlipper.class).get(0);
        assertEquals(3, carousel.getChildCount());
        for (int i = 0; i < 3; i++) assertNotNull(all(carousel.getChildAt(i), ImageView.class, new ArrayList<>()).get(0).getDrawable());
        String screen = texts();
        assertTrue(screen, screen.contains("Ola, Maria Souza\nPlano Aurora Care Plus | R$"));
        assertTrue(screen.contains("89,90\nStatus: Ativo  -  vencimento dia 10"));
        assertEquals("3", metric("Equipamentos"));
        // At least one rather than an exact count, because tickets sent by other tests stay in the
        // shared portal.
        assertTrue(Integer.parseInt(metric("Chamados")) >= 1);
        assertEquals("2", metric("Corretivas"));
        assertEquals("1", metric("Carencia"));
        assertTrue(screen.contains("Proxima visita\n2026-12-20 - Ar condicionado Midea"));
        assertTrue(screen.contains("Proximo pagamento\n2026-12-10 - R$"));
        assertTrue(screen.contains("Documento recente\nRelatorio de manutencao preventiva"));
        click("Documentos");
        view("Abrir documento");
        activity.onBackPressed();
        click("Financeiro");
        view("Abrir pagamento");
        activity.onBackPressed();
        click("Abrir chamado");
        view("Enviar chamado");
    }

    @Test
    public void theBottomMenuOpensEachScreenAndBackReturnsHome() throws Exception {
        signedIn();
        // Each menu label is paired with a text expected on its screen. Inicio comes last so that
        // the loop ends on the dashboard.
        String[][] menu = {{"Equip.", "Ver fotos"}, {"Chamado", "Enviar chamado"}, {"Financeiro", "Abrir pagamento"},
                {"Docs", "Abrir documento"}, {"Indic.", "Cadastrar indicado"}, {"Status", "Status da assinatura"},
                {"Inicio", "Acoes principais"}};
        for (String[] item : menu) {
            // nav instead of click, because labels such as Financeiro also appear higher up on the
            // dashboard.
            nav(item[0]).performClick();
            view(item[1]);
            for (String[] other : menu) {
                int color = ((GradientDrawable) nav(other[0]).getBackground()).getColor().getDefaultColor();
                // Compares by identity: the pressed item must be orange and every other item must
                // not be.
                assertEquals(other[0], other == item, color == ORANGE);
            }
        }
        nav("Status").performClick();
        activity.onBackPressed();
        view("Acoes principais");
    }

    private TextView nav(String label) {
        List<TextView> found = matching(label);
        // The last match in screen order, since the menu comes after the content.
        return found.get(found.size() - 1);
    }

    @Test
    public void theTourWalksEighteenStepsOnceAndCanBeSkipped() throws Exception {
        launch();
        type("E-mail ou usuario", "maria");
        type("Senha", "aurora123");
        click("Entrar no app");
        view("Sair");
        String[] screens = {"Acoes principais", "Ver fotos", "Enviar chamado", "Abrir pagamento", "Abrir documento",
                "Cadastrar indicado", "Status da assinatura"};
        // The step at which each screen above first appears: steps 1 to 6 on the dashboard, then
        // two steps per screen, ending with 17 and 18 on status.
        int[] firstStep = {1, 7, 9, 11, 13, 15, 17};
        int screen = 0;
        for (int step = 1; step <= 18; step++) {
            // Gives step 1 600 ms of looper time and each later step 180 ms, so that the delayed
            // posts showing the step can run.
            idleFor(step == 1 ? 600 : 180);
            view(step + " de 18");
            // Moves on when the step reaches the next screen's first step. For example, at step 7
            // screen goes from 0 to 1, the equipment list.
            if (screen + 1 < firstStep.length && step == firstStep[screen + 1]) screen++;
            assertTrue(step + "\n" + texts(), shows(screens[screen]));
            click(step == 18 ? "Concluir" : "Proximo");
        }
        assertTrue(prefs().getBoolean("tutorial_done", false));
        assertFalse(shows("Pular"));
        launch();
        idleFor(1000);
        // With tutorial_done set, a relaunch shows no tour even after a second of looper time.
        assertFalse(shows("1 de 18"));
        prefs().edit().remove("tutorial_done").apply();
        launch();
        idleFor(600);
        view("1 de 18");
        click("Pular");
        assertFalse(shows("2 de 18"));
        assertTrue(prefs().getBoolean("tutorial_done", false));
    }
}
