/*
 * Signs in as the test account and checks four menu screens: payments and their link, documents,
 * referrals with the way into their signup form, and the subscription status. Each test reads the
 * screen as one newline-joined string from texts(), so the contains checks depend on the order of
 * the views. The link tests read the address of the ACTION_VIEW intent that the click started,
 * through opened().
 */
package br.com.raldatix.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 12, 13, 14 and 16: finance, documents, referrals and status. */
public class AccountTest extends AppDriver {
    @Test
    public void financeListsPaymentsAndOpensTheUnpaidOnesLink() throws Exception {
        signedIn();
        click("Financeiro");
        String screen = texts();
        assertTrue(screen, screen.contains("Mensalidade 11/2026\nValor\nR$"));
        assertTrue(screen.contains("Vencimento\n2026-11-10\nStatus\nPago\nMensalidade 12/2026"));
        assertTrue(screen.contains("Vencimento\n2026-12-10\nStatus\npendente\nAbrir pagamento"));
        // Only the pending month offers a link; the paid month is followed directly by the next
        // month's title, so exactly one match is expected.
        assertEquals(1, matching("Abrir pagamento").size());
        click("Abrir pagamento");
        assertEquals(PORTAL.address + "/files/boleto-2026-12.pdf", opened());
    }

    @Test
    public void documentsListAndOpenTheirFiles() throws Exception {
        signedIn();
        click("Docs");
        assertTrue(texts().contains("Contrato de assinatura\nTipo\ncontrato\nData\n2026-08-01\nAbrir documento"));
        // The second button in screen order is expected to open the contract file.
        matching("Abrir documento").get(1).performClick();
        assertEquals(PORTAL.address + "/files/contrato.pdf", opened());
    }

    @Test
    public void referralsShowCodeAmountAndPeople() throws Exception {
        signedIn();
        click("Indic.");
        String screen = texts();
        assertTrue(screen, screen.contains("Codigo\nMARIA10\nA receber\nR$"));
        assertTrue(screen.contains("Joao Pereira\nStatus\nAtivo\nComissao\nR$"));
        click("Cadastrar indicado");
        view("Enviar cadastro");
    }

    @Test
    public void statusShowsTheStageAndItsMessage() throws Exception {
        signedIn();
        click("Status");
        assertTrue(texts().contains("Protocolo\nAUR-2026-0042\nEtapa atual\nAtivo\nPlano\nAurora Care Plus\nValor\nR$"));
        assertTrue(shows("Sua assinatura esta ativa."));
    }
}
