/*
 * Tests the equipment cards with their downloaded photos and gallery, the ticket form opened from
 * a card, sending a ticket with a camera photo, and the form's refusals. Photos are recognised by
 * bitmap width, and sent tickets are checked in the portal account's chamados list. Tests that
 * edit the account put its data back in finally blocks.
 */
package br.com.raldatix.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 9, 10 and 11: equipment cards, opening a ticket, its photo from the camera, and the ticket's refusals. */
public class TicketTest extends AppDriver {
    @Test
    public void listsEquipmentWithPhotosAndOpensTheirTicket() throws Exception {
        signedIn();
        click("Equip.");
        waitUntil("the first photo on its card", () -> photos(activity.getWindow().getDecorView()) == 1);
        String screen = texts();
        assertTrue(screen, screen.contains("Climatização Ar condicionado Midea Split 12000\nMidea Split 12000 | Sala\nStatus\nAtivo\nCarencia\nLiberado"));
        assertTrue(screen.contains("Cozinha\nStatus\nEm analise\nCarencia\nAte 2027-02-15\nVer fotos\nEm carencia"));
        // The button of the card that is still in its grace period must be disabled.
        assertFalse(find("Em carencia").isEnabled());
        matching("Ver fotos").get(0).performClick();
        AlertDialog gallery = dialog("Climatização Ar condicionado Midea Split 12000");
        waitUntil("both photos", () -> photos(gallery.getWindow().getDecorView()) == 2);
        gallery.dismiss();
        // The third card has no photos, which the app reports in a popup instead of a gallery.
        matching("Ver fotos").get(2).performClick();
        assertEquals("Nenhuma foto disponivel.", popup("Fotos"));
        matching("Abrir chamado").get(1).performClick();
        view("Enviar chamado");
        // Opening a ticket from the second card is expected to preselect position 2 of the
        // equipment spinner.
        assertEquals(2, all(Spinner.class).get(0).getSelectedItemPosition());
    }

    /** Counts the pictures downloaded from the portal (its seed photos are 64 pixels wide). */
    private static int photos(View root) {
        int count = 0;
        for (ImageView v : all(root, ImageView.class, new ArrayList<>())) {
            if (v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 64) count++;
        }
        return count;
    }

    @Test
    public void sendsATicketWithItsPhoto() throws Exception {
        signedIn();
        // Read first, because tickets from other tests stay in the shared portal.
        int open = Integer.parseInt(metric("Chamados"));
        click("Chamado");
        // Before the permission is granted, the tap is expected to request it and show a popup.
        // takePhoto then grants it and taps again.
        click("Tirar foto do problema");
        popup("Camera");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        takePhoto("Tirar foto do problema", "ticket-picture");
        assertTrue(shows("Foto adicionada"));
        // Position 4 of the problem spinner is expected to be Vazando água, as the check on the
        // sent ticket shows.
        all(Spinner.class).get(1).setSelection(4);
        type("Descricao do problema", "Pingando agua na parede da sala");
        click("Enviar chamado");
        popup("Chamado enviado");
        assertEquals(String.valueOf(open + 1), metric("Chamados"));
        JSONArray tickets = PORTAL.account("maria").getJSONArray("chamados");
        JSONObject sent = tickets.getJSONObject(tickets.length() - 1);
        assertEquals("11 Vazando água Pingando agua na parede da sala media aberto", sent.getString("equipamento_id") + " "
                + sent.getString("tipo_problema") + " " + sent.getString("descricao") + " " + sent.getString("prioridade") + " " + sent.getString("status"));
        // The account keeps foto_url as /files/<name>; removing those seven characters gives the
        // key of the bytes the portal saved.
        assertArrayEquals("ticket-picture".getBytes(), PORTAL.files.get(sent.getString("foto_url").substring(7)));
    }

    @Test
    public void refusesTicketsWithoutEquipmentInGraceShortOrRefusedByThePortal() throws Exception {
        JSONObject account = PORTAL.account("maria");
        JSONArray equipments = account.getJSONArray("equipamentos");
        try {
            account.put("equipamentos", new JSONArray());
            signedIn();
            click("Chamado");
            click("Enviar chamado");
            popup("Chamado bloqueado");
        } finally {
            account.put("equipamentos", equipments);
        }
        signedIn();
        click("Chamado");
        List<Spinner> spinners = all(Spinner.class);
        // Position 1 is expected to be equipment in its grace period, which the app refuses
        // itself. After that, Parou is expected to be refused as too short.
        spinners.get(0).setSelection(1);
        click("Enviar chamado");
        popup("Ainda em carencia");
        spinners.get(0).setSelection(0);
        type("Descricao do problema", "Parou");
        click("Enviar chamado");
        popup("Dados incompletos");
        type("Descricao do problema", "Parou de gelar de repente");
        JSONObject first = equipments.getJSONObject(0);
        try {
            // Only the portal's copy changes, so the app's own check still passes and the portal's
            // 409 message is shown instead.
            first.put("em_carencia", 1);
            click("Enviar chamado");
            assertEquals("Equipamento em periodo de carencia.", popup("Falha no chamado"));
        } finally {
            first.put("em_carencia", 0);
        }
    }
}
