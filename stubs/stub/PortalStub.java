// Stand-in for the two servers that MainActivity talks to and that can't be had here: the service's
// portal (the WordPress REST API under /wp-json/client-app/v1) and the CEP lookup service. It runs
// in-process on a free loopback port, loads stubs/portal-data.json and stubs/files/ once at start,
// keeps them in memory and computes every answer from that state and the request.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalStub {
    private static final String API = "/wp-json/client-app/v1";
    private static PortalStub running;

    public final JSONObject data;
    public final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public final String address;
    public int versionChecks;
    /** While set, every connection is dropped unanswered, as a lost network would. */
    public volatile boolean offline;

    /** Starts the stand-in once per class loader and points the app's settings at it. */
    public static synchronized PortalStub startOnce() throws Exception {
        if (running == null) running = new PortalStub(new File("stubs"));
        System.setProperty("api.base", running.address + API);
        System.setProperty("cep.base", running.address + "/cep/");
        return running;
    }

    private PortalStub(File dir) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, "portal-data.json").toPath()), StandardCharsets.UTF_8));
        for (File f : new File(dir, "files").listFiles()) files.put(f.getName(), Files.readAllBytes(f.toPath()));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The account that a username or e-mail names, or null. */
    public synchronized JSONObject account(String login) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("username").equalsIgnoreCase(login) || a.getString("email").equalsIgnoreCase(login)) return a;
        }
        return null;
    }

    private synchronized void handle(HttpExchange ex) {
        int code = 200;
        Object answer = null;
        String refused = null;
        if (offline) {
            ex.close();
            return;
        }
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JSONObject account = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                byte[] file = files.get(path.substring(7));
                ex.getResponseHeaders().set("Content-Type", path.endsWith(".pdf") ? "application/pdf" : "image/png");
                ex.sendResponseHeaders(200, file.length);
                ex.getResponseBody().write(file);
                ex.close();
                return;
            } else if (path.matches("/cep/\\d{8}/json/")) {
                JSONObject found = data.getJSONObject("cep").optJSONObject(path.substring(5, 13));
                answer = found != null ? found : new JSONObject().put("erro", true);
            } else if (path.equals(API + "/login")) {
                JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject a = account(req.optString("username"));
                if (a == null || !a.getString("password").equals(req.optString("password"))) {
                    throw new Refusal(401, "Usuario ou senha invalidos.");
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, a);
                answer = new JSONObject().put("token", token);
            } else if (path.equals(API + "/password-reset")) {
                String login = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("user_login");
                if (account(login) == null) throw new Refusal(404, "Usuario nao encontrado.");
                answer = new JSONObject().put("message", "Link de redefinicao enviado.");
            } else if (path.equals(API + "/app-version")) {
                versionChecks++;
                answer = data.getJSONObject("app_version");
            } else if (account == null) {
                throw new Refusal(401, "Sessao invalida ou expirada.");
            } else if (path.equals(API + "/me")) {
                answer = dashboard(account);
            } else if (path.equals(API + "/chamados")) {
                answer = openTicket(account, multipart(ex, body));
            } else if (path.equals(API + "/indicados")) {
                answer = addReferral(account, multipart(ex, body));
            } else {
                throw new Refusal(404, "Rota nao encontrada.");
            }
        } catch (Refusal refusal) {
            code = refusal.code;
            refused = refusal.getMessage();
        } catch (Exception error) {
            code = 500;
            refused = String.valueOf(error);
        }
        try {
            if (refused != null) answer = new JSONObject().put("message", refused);
            byte[] out = absolute(new JSONObject(answer.toString())).toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception ignored) {
        }
        ex.close();
    }

    private JSONObject dashboard(JSONObject a) throws Exception {
        JSONArray equipments = a.getJSONArray("equipamentos");
        JSONArray kept = a.getJSONArray("chamados");
        JSONArray tickets = new JSONArray();
        int open = 0;
        int grace = 0;
        for (int i = 0; i < kept.length(); i++) {
            JSONObject t = new JSONObject(kept.getJSONObject(i).toString());
            JSONObject eq = equipment(a, t.getString("equipamento_id"));
            if (eq != null) t.put("equipamento_nome", eq.getString("tipo_equipamento") + " " + eq.getString("marca"));
            if (!"concluido".equals(t.getString("status"))) open++;
            tickets.put(t);
        }
        for (int i = 0; i < equipments.length(); i++) grace += equipments.getJSONObject(i).getInt("em_carencia");
        JSONObject me = new JSONObject();
        for (String key : new String[]{"cliente", "assinatura", "codigo_indicacao", "comissoes", "status_solicitacao",
                "equipamentos", "pagamentos", "documentos", "indicacoes"}) {
            me.put(key, a.get(key));
        }
        me.put("chamados", tickets);
        me.put("contadores", new JSONObject()
                .put("chamados_abertos", open)
                .put("corretivas_disponiveis", a.getInt("corretivas_disponiveis"))
                .put("equipamentos_em_carencia", grace));
        return me;
    }

    private JSONObject equipment(JSONObject a, String id) throws Exception {
        JSONArray equipments = a.getJSONArray("equipamentos");
        for (int i = 0; i < equipments.length(); i++) {
            if (equipments.getJSONObject(i).getString("id").equals(id)) return equipments.getJSONObject(i);
        }
        return null;
    }

    private JSONObject openTicket(JSONObject a, Map<String, Object> form) throws Exception {
        JSONObject ticket = required(form, "equipamento_id", "tipo_problema", "descricao", "prioridade");
        JSONObject eq = equipment(a, ticket.getString("equipamento_id"));
        if (eq == null) throw new Refusal(404, "Equipamento nao encontrado.");
        if (eq.getInt("em_carencia") == 1) throw new Refusal(409, "Equipamento em periodo de carencia.");
        String id = String.valueOf(400 + a.getJSONArray("chamados").length());
        ticket.put("id", id).put("status", "aberto");
        if (form.get("foto_chamado") instanceof byte[]) {
            files.put("chamado-" + id + ".jpg", (byte[]) form.get("foto_chamado"));
            ticket.put("foto_url", "/files/chamado-" + id + ".jpg");
        }
        a.getJSONArray("chamados").put(ticket);
        return new JSONObject().put("id", id).put("message", "Chamado registrado.");
    }

    private JSONObject addReferral(JSONObject a, Map<String, Object> form) throws Exception {
        JSONObject referral = required(form, "nome", "email", "whatsapp", "cpf_cnpj", "cep", "logradouro", "numero", "bairro",
                "cidade", "estado", "codigo_indicacao");
        if (!a.getString("codigo_indicacao").equals(referral.getString("codigo_indicacao"))) {
            throw new Refusal(403, "Codigo de indicacao invalido.");
        }
        String id = String.valueOf(500 + a.getJSONArray("indicacoes").length());
        JSONArray equipments = new JSONArray();
        for (int i = 1; form.containsKey("equipamentos[" + i + "][marca]"); i++) {
            JSONObject eq = new JSONObject();
            JSONArray photos = new JSONArray();
            String prefix = "equipamentos[" + i + "][";
            for (Map.Entry<String, Object> field : form.entrySet()) {
                if (field.getKey().startsWith(prefix)) eq.put(field.getKey().substring(prefix.length(), field.getKey().length() - 1), field.getValue());
                if (field.getKey().startsWith("equipamentos_" + i + "_") && field.getValue() instanceof byte[]) {
                    String name = "indicado-" + id + "-" + field.getKey() + ".jpg";
                    files.put(name, (byte[]) field.getValue());
                    photos.put(new JSONObject().put("arquivo_url", "/files/" + name));
                }
            }
            equipments.put(eq.put("fotos", photos));
        }
        referral.put("id", id).put("status", "pendente_analise").put("valor_comissao", 0).put("equipamentos", equipments);
        a.getJSONArray("indicacoes").put(referral);
        return new JSONObject().put("id", id).put("message", "Indicado cadastrado.");
    }

    /** The given text fields of a form, refused when one is missing or blank. */
    private static JSONObject required(Map<String, Object> form, String... keys) throws Exception {
        JSONObject fields = new JSONObject();
        for (String key : keys) {
            if (!(form.get(key) instanceof String) || ((String) form.get(key)).trim().isEmpty()) {
                throw new Refusal(422, "Campo obrigatorio: " + key + ".");
            }
            fields.put(key, form.get(key));
        }
        return fields;
    }

    /** Text fields as strings, files as bytes, read from a multipart/form-data body. */
    private static Map<String, Object> multipart(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, Object> form = new HashMap<>();
        for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            form.put(name, head.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** Puts the stand-in's own address before every path that it serves. */
    private Object absolute(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            for (String key : o.keySet()) o.put(key, absolute(o.get(key)));
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++) a.put(i, absolute(a.get(i)));
        } else if (value instanceof String && ((String) value).startsWith("/files/")) {
            return address + value;
        }
        return value;
    }

    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
