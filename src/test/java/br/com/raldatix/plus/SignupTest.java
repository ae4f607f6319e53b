/*
 * Drives the referral signup form opened from the referrals screen. It covers CPF/CNPJ masking and
 * checking as the user types, the address filled in from the CEP lookup, the equipment blocks with
 * their category-dependent photo buttons, and the order in which a submit is refused. A successful
 * signup is checked both on screen and in the portal's account data, where the multipart fields
 * and photo files end up.
 */
package br.com.raldatix.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 15: signing up a referred person, and the rules of its form. */
public class SignupTest extends AppDriver {
    /**
     * The photo buttons of the default equipment category, one per required picture. Their count
     * of four is also the number of photos the submit must send.
     */
    private static final String[] CLIMATE = {"Tirar foto da evaporadora", "Tirar foto do adesivo de serie",
            "Tirar foto da condensadora", "Tirar foto do ambiente"};

    private void openSignup() throws Exception {
        signedIn();
        click("Indic.");
        click("Cadastrar indicado");
    }

    private void fillPerson(String cep, String street) {
        type("Nome completo", "Ana Costa");
        type("E-mail", "ana@exemplo.test");
        type("WhatsApp", "11999990000");
        type("CEP", cep);
        // Waits for the street filled in from the CEP, so that the lookup has answered before
        // typing goes on.
        view(street);
        type("Numero", "1000");
    }

    @Test
    public void signsUpAReferredPersonWithTheAddressFromTheCepAndFourPhotos() throws Exception {
        openSignup();
        type("CPF ou CNPJ", "52998224725");
        assertEquals(2, matching("52998224725").size());
        fillPerson("01310-100", "Avenida Paulista");
        assertTrue(shows("Bela Vista") && shows("Sao Paulo") && shows("SP"));
        type("Marca do equipamento", "Consul");
        type("Ambiente", "Escritorio");
        // Each photo's bytes are its own label, so a saved file shows which button took it.
        for (String label : CLIMATE) takePhoto(label, "foto " + label);
        click("Enviar cadastro");
        popup("Cadastro enviado");
        assertTrue(texts().contains("Ana Costa\nStatus\nPendente de analise\nComissao\npendente"));
        JSONArray referrals = PORTAL.account("maria").getJSONArray("indicacoes");
        JSONObject added = referrals.getJSONObject(referrals.length() - 1);
        // The portal stores the document with its mask, so the app sends it masked.
        assertEquals("529.982.247-25 Avenida Paulista Sao Paulo", added.getString("cpf_cnpj") + " "
                + added.getString("logradouro") + " " + added.getString("cidade"));
        JSONObject equipment = added.getJSONArray("equipamentos").getJSONObject(0);
        // Built from the multipart keys equipamentos[1][...]. categoria and tipo_equipamento are
        // expected to be sent without being typed, from the default category.
        assertEquals("Consul Climatização Ar condicionado Escritorio", equipment.getString("marca") + " "
                + equipment.getString("categoria") + " " + equipment.getString("tipo_equipamento") + " " + equipment.getString("ambiente"));
        JSONArray photos = equipment.getJSONArray("fotos");
        assertEquals(4, photos.length());
        // The portal saves each photo as indicado-<id>-<form field>.jpg, which ties this file to
        // the first equipment's foto_ambiente field.
        assertArrayEquals("foto Tirar foto do ambiente".getBytes(),
                PORTAL.files.get("indicado-" + added.getString("id") + "-equipamentos_1_foto_ambiente.jpg"));
    }

    @Test
    public void masksAndChecksTheDocumentAsTyped() throws Exception {
        openSignup();
        // Each row holds the typed input, the expected field text and the expected message. Eleven
        // digits get the CPF mask, fourteen the CNPJ mask, and twelve a partial CNPJ mask with a
        // prompt. The two invalid numbers each differ in the last digit from one that this
        // document treats as valid.
        String[][] cases = {{"52998224725", "529.982.247-25", "Documento valido."},
                {"52998226000", "529.982.260-00", "Documento valido."},
                {"11222333001900", "11.222.333/0019-00", "Documento valido."},
                {"52998224724", "529.982.247-24", "Documento invalido."},
                {"11222333000182", "11.222.333/0001-82", "Documento invalido."},
                {"111.111.111-11", "111.111.111-11", "Documento invalido."},
                {"112223330001", "11.222.333/0001", "Digite um CPF ou CNPJ valido."}};
        for (String[] c : cases) {
            type("CPF ou CNPJ", c[0]);
            assertEquals(c[1], find("CPF ou CNPJ").getText().toString());
            assertTrue(c[0], shows(c[2]));
        }
    }

    @Test
    public void refusesTheSignupInTheFormsOrder() throws Exception {
        openSignup();
        // An unknown CEP gives a popup. After it, each submit fails at the next unmet check in
        // form order: document, personal data, equipment, then photos.
        type("CEP", "99999-999");
        assertEquals("CEP nao encontrado.", popup("CEP"));
        click("Enviar cadastro");
        popup("Documento invalido");
        type("CPF ou CNPJ", "11222333000181");
        click("Enviar cadastro");
        popup("Cadastro incompleto");
        fillPerson("30130010", "Avenida Afonso Pena");
        click("Enviar cadastro");
        popup("Equipamento incompleto");
        type("Marca do equipamento", "Consul");
        type("Ambiente", "Escritorio");
        click("Enviar cadastro");
        assertEquals("Tire todas as fotos obrigatorias do equipamento 1.", popup("Fotos obrigatorias"));
    }

    @Test
    public void keepsUpToFiveEquipmentWithTheirValuesAndCategoryLabels() throws Exception {
        openSignup();
        type("Nome completo", "Ana Costa");
        // Choosing the second category replaces the climate photo buttons with a front-photo
        // button.
        all(Spinner.class).get(0).setSelection(1);
        idle();
        assertTrue(shows("Tirar foto da frente do equipamento") && !shows(CLIMATE[0]));
        for (int i = 1; i <= 4; i++) {
            matching("Marca do equipamento").get(i - 1).setText("Marca " + i);
            click("Adicionar equipamento");
        }
        // Four additions give five blocks, and adding is disabled at that count.
        assertFalse(find("Adicionar equipamento").isEnabled());
        matching("Marca do equipamento").get(4).setText("Marca 5");
        click("Remover ultimo");
        // Remove and add again gives a fresh fifth block with an empty brand. New blocks start in
        // the default category, so four blocks show the climate buttons while the first block
        // stays on the second category, and five do so once it is set back.
        click("Adicionar equipamento");
        List<android.widget.TextView> brands = matching("Marca do equipamento");
        assertEquals(5, brands.size());
        for (int i = 1; i <= 4; i++) assertEquals("Marca " + i, brands.get(i - 1).getText().toString());
        assertEquals("", brands.get(4).getText().toString());
        assertTrue(shows("Ana Costa") && shows("Tirar foto da frente do equipamento"));
        assertEquals(4, matching(CLIMATE[0]).size());
        all(Spinner.class).get(0).setSelection(0);
        idle();
        assertEquals(5, matching(CLIMATE[0]).size());
    }
}
