/*
 * Runs a single-activity client app whose screens are all built in code: a login form, a loading
 * splash, and a tabbed area that showApp rebuilds from scratch for the tab named by the screen
 * field. Data comes from one authenticated GET of /me, kept in dashboard. Network calls run on the
 * cached io pool and hand their results back to the main thread through runMain. The tabbed area
 * also hosts a referral signup form whose typed values survive rebuilds through draft maps, camera
 * photos saved to MediaStore and uploaded as multipart, CPF/CNPJ check digits, a CEP address
 * lookup and a first-run tutorial that spotlights views registered in tutorialViews. The bearer
 * token lives in SharedPreferences and is cleared on logout and whenever the dashboard load fails
 * with anything other than an IOException.
 */
package br.com.raldatix.plus;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Both base URLs can be replaced through JVM system properties. API_BASE is prefixed to every
     * path given to requestJson and multipart, while CEP_BASE is completed as base + eight-digit
     * CEP + "/json/".
     */
    private static final String API_BASE = System.getProperty("api.base", "https://portal.example/wp-json/client-app/v1");
    private static final String CEP_BASE = System.getProperty("cep.base", "https://viacep.com.br/ws/");
    /**
     * Sent to /app-version and compared with latest_version_code; only a strictly larger server
     * value brings up the update dialog.
     */
    private static final int APP_VERSION_CODE = 6;
    /**
     * REQ_CAMERA is matched in onActivityResult; REQ_PERMISSIONS is passed with every permission
     * request.
     */
    private static final int REQ_CAMERA = 41;
    private static final int REQ_PERMISSIONS = 42;


    private SharedPreferences prefs;
    /**
     * Last /me response. It is null before the first load and after logout, and the obj and arr
     * helpers handle that by returning empty JSON.
     */
    private JSONObject dashboard;
    /**
     * Bearer token that requestJson sends when auth is true and that multipart always sends.
     * doLogin writes it from a worker thread, other code from the main thread, and it is persisted
     * under the "token" preference key.
     */
    private String token = "";
    /**
     * Key of the tab that renderScreen draws; any key it does not know falls through to the
     * dashboard.
     */
    private String screen = "dashboard";
    /**
     * Equipment id preselected in the ticket spinner. It is set from an equipment card's Abrir
     * chamado button and never reset, so later visits to the ticket tab keep preselecting it.
     */
    private String selectedTicketEquipmentId = "";
    /**
     * Set on the worker thread before the dialog is posted, so at most one update dialog is queued
     * per activity instance.
     */
    private boolean updatePopupShown = false;
    private boolean tutorialRunning = false;
    /**
     * True only while afterTextChanged writes the formatted document back into its own field.
     */
    private boolean changingDocument = false;
    /**
     * Screen key of the current tutorial step; addNav paints that tab orange like the active one.
     * It is empty outside the tutorial.
     */
    private String tutorialTarget = "";
    /**
     * Last CEP handed to lookupCep. It stops the watcher from querying again when the same eight
     * digits are set back into the field, as happens when a draft is restored.
     */
    private String lastCepLookup = "";
    /**
     * Slot key and MediaStore Uri of the capture in progress; startCamera sets them and
     * onActivityResult consumes and clears them.
     */
    private String pendingPhotoKey = "";
    private Uri pendingPhotoUri;
    /**
     * Root of the current app screen, assigned by showApp; the tutorial overlay is added to it.
     */
    private FrameLayout rootFrame;

    /**
     * Ticket photo kept across rebuilds until a ticket upload succeeds.
     */
    private Uri ticketPhotoUri;

    private final int navy = Color.rgb(6, 47, 134);
    private final int blue = Color.rgb(11, 87, 199);
    private final int orange = Color.rgb(255, 122, 0);
    private final int green = Color.rgb(22, 163, 74);
    private final int red = Color.rgb(220, 38, 38);
    private final int bg = Color.rgb(243, 248, 255);
    private final int cardBg = Color.WHITE;
    private final int ink = Color.rgb(6, 30, 63);
    private final int muted = Color.rgb(82, 112, 145);

    /**
     * Main-thread handler used by runMain and by the tutorial delays; view changes coming from io
     * tasks go through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Cached pool for all network work; the shown code never shuts it down or cancels its tasks.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();

    /**
     * Live widgets of the current screen, keyed by field name. showApp clears these maps because
     * every rebuild creates new widgets, so values must be copied into signupDraft and
     * spinnerDraft before a rebuild.
     */
    private final Map<String, EditText> fields = new HashMap<>();
    private final Map<String, Spinner> spinners = new HashMap<>();
    private final Map<String, Button> photoButtons = new HashMap<>();
    /**
     * Captured signup photos keyed by photoKey, for example eq_2_foto_ambiente. The map survives
     * rebuilds and is cleared only after a successful signup.
     */
    private final Map<String, Uri> signupPhotos = new HashMap<>();
    /**
     * Field texts and spinner selections saved across rebuilds by saveSignupDraft and written back
     * by restoreSignupDraft.
     */
    private final Map<String, String> signupDraft = new HashMap<>();
    private final Map<String, String> spinnerDraft = new HashMap<>();
    /**
     * Bottom-nav buttons by screen key. They are used to scroll the active tab into view and as
     * tutorial targets named nav_<key>.
     */
    private final Map<String, Button> navButtons = new HashMap<>();
    /**
     * Views the tutorial can spotlight. The render methods register them under fixed keys, which
     * must match the second column of the tutorial steps table.
     */
    private final Map<String, View> tutorialViews = new HashMap<>();

    /**
     * Photo slots that every signup equipment must fill; submitSignup refuses the form while any
     * slot is empty. Both label arrays below are read with the same index, so they must keep this
     * length and order.
     */
    private static final String[] PHOTO_FIELDS = {
            "foto_evaporadora_frente",
            "foto_adesivo_serie",
            "foto_condensadora",
            "foto_ambiente"
    };

    private static final String[] CLIMATE_PHOTO_LABELS = {
            "Tirar foto da evaporadora",
            "Tirar foto do adesivo de serie",
            "Tirar foto da condensadora",
            "Tirar foto do ambiente"
    };

    private static final String[] REFRIGERATION_PHOTO_LABELS = {
            "Tirar foto da frente do equipamento",
            "Tirar foto do adesivo de serie",
            "Tirar foto do equipamento por dentro",
            "Tirar foto do local onde se encontra o equipamento"
    };

    /**
     * Number of equipment blocks in the signup form. The add and remove buttons keep it between 1
     * and MAX_SIGNUP_EQUIPMENTS, and it is reset to 1 after a successful signup.
     */
    private int signupEquipmentCount = 1;
    private static final int MAX_SIGNUP_EQUIPMENTS = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are read first because the stored token decides between the login form and
        // the dashboard load.
        prefs = getSharedPreferences("raldatix_plus", MODE_PRIVATE);
        token = prefs.getString("token", "");
        requestBasePermissions();
        // The version check runs on io alongside the dashboard load and sends no token, so it
        // works before login too.
        checkAppVersion();

        // A stored token is used as is; if /me then fails with a non-network error, loadDashboard
        // clears it and falls back to the login form.
        if (token.isEmpty()) {
            showLogin();
        } else {
            showLoading("Carregando seu painel");
            loadDashboard(() -> {
                showApp();
                maybeStartTutorial();
            });
        }
    }

    /**
     * Collects only the permissions not yet granted and asks for them in one request. From API 33
     * image access uses READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE. Nothing is requested
     * when everything is already granted.
     */
    private void requestBasePermissions() {
        List<String> perms = new ArrayList<>();
        addPermission(perms, Manifest.permission.CAMERA);
        addPermission(perms, Manifest.permission.RECORD_AUDIO);
        addPermission(perms, Manifest.permission.ACCESS_FINE_LOCATION);
        addPermission(perms, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addPermission(perms, Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            addPermission(perms, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!perms.isEmpty()) requestPermissions(perms.toArray(new String[0]), REQ_PERMISSIONS);
    }

    private void addPermission(List<String> perms, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) perms.add(permission);
    }

    private void showLogin() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(bg);

        ScrollView scroll = new ScrollView(this);
        LinearLayout page = vertical();
        page.setPadding(dp(22), dp(34), dp(22), dp(22));
        scroll.addView(page);

        ImageView logo = new ImageView(this);
        // The logo is looked up by resource name at run time rather than through a generated R
        // field; the same lookup is repeated for every logo in the app.
        logo.setImageResource(getResources().getIdentifier("raldatix_logo", "drawable", getPackageName()));
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(132), dp(132));
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        logo.setLayoutParams(logoParams);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        page.addView(logo);

        TextView title = text("Aurora Care", 30, navy, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        page.addView(title);

        TextView subtitle = text("Manutencao por assinatura", 15, muted, Typeface.BOLD);
        subtitle.setGravity(Gravity.CENTER);
        page.addView(subtitle);

        LinearLayout form = card();
        form.setPadding(dp(18), dp(18), dp(18), dp(18));
        addSpacer(form, 4);
        TextView access = text("Acesso do cliente", 20, ink, Typeface.BOLD);
        form.addView(access);

        EditText email = input("E-mail ou usuario", false);
        EditText pass = input("Senha", true);
        form.addView(email);
        form.addView(pass);

        Button enter = primaryButton("Entrar no app");
        form.addView(enter);

        Button reset = plainButton("Esqueci minha senha");
        form.addView(reset);

        page.addView(form);

        // The user name is trimmed, but the password is sent exactly as typed, surrounding spaces
        // included.
        enter.setOnClickListener(v -> doLogin(email.getText().toString().trim(), pass.getText().toString()));
        reset.setOnClickListener(v -> showPasswordResetDialog());

        setContentView(root);
        root.addView(scroll);
    }

    private void showPasswordResetDialog() {
        EditText input = input("E-mail ou usuario", false);
        input.setSingleLine(true);

        new AlertDialog.Builder(this)
                .setTitle("Redefinir senha")
                .setView(input)
                .setPositiveButton("Enviar", (d, w) -> requestPasswordReset(input.getText().toString().trim()))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Posts the login name to /password-reset without the token and ignores the response body. Any
     * call that returns without an exception counts as success; an HTTP error surfaces the
     * server's message field through requestJson.
     */
    private void requestPasswordReset(String user) {
        if (user.isEmpty()) {
            showCenterPopup("Dados incompletos", "Informe seu e-mail ou usuario.", false);
            return;
        }

        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("user_login", user);
                postJson("/password-reset", body, false);

                runMain(() -> showCenterPopup(
                        "Link enviado",
                        "Verifique o e-mail do cadastro para redefinir sua senha.",
                        true
                ));
            } catch (Exception error) {
                runMain(() -> showCenterPopup("Falha ao enviar", error.getMessage(), false));
            }
        });
    }

    /**
     * Validates locally, shows the loading screen, then logs in on io. A response without a token
     * is turned into an exception so it takes the same path as an HTTP error: the login form is
     * rebuilt over the splash and the message is shown. The token is stored before loadDashboard
     * runs because /me is sent with it.
     */
    private void doLogin(String user, String pass) {
        if (user.isEmpty() || pass.isEmpty()) {
            showCenterPopup("Dados incompletos", "Informe usuario e senha.", false);
            return;
        }
        showLoading("Validando acesso");
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("username", user);
                body.put("password", pass);
                JSONObject result = postJson("/login", body, false);
                token = result.optString("token", "");
                if (token.isEmpty()) throw new Exception("Login nao autorizado.");
                prefs.edit().putString("token", token).apply();
                // loadDashboard is started from the worker thread; it queues its own io task and
                // reports its own failures, so the catch below only sees login errors.
                loadDashboard(() -> {
                    showApp();
                    maybeStartTutorial();
                });
            } catch (Exception error) {
                runMain(() -> {
                    showLogin();
                    showCenterPopup("Acesso negado", error.getMessage(), false);
                });
            }
        });
    }

    /**
     * Replaces the whole content with an animated splash that stays until the next setContentView
     * replaces it.
     */
    private void showLoading(String label) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(navy);

        LinearLayout box = vertical();
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(30), dp(30), dp(30), dp(30));

        ImageView logo = new ImageView(this);
        logo.setImageResource(getResources().getIdentifier("raldatix_logo", "drawable", getPackageName()));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(136), dp(136));
        logo.setLayoutParams(lp);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        box.addView(logo);

        FrameLayout barTrack = new FrameLayout(this);
        barTrack.setBackground(rounded(Color.rgb(210, 227, 255), 999));
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(dp(220), dp(8));
        trackParams.setMargins(0, dp(18), 0, dp(10));
        box.addView(barTrack, trackParams);

        View bar = new View(this);
        bar.setBackground(rounded(orange, 999));
        // A pivot at the left edge makes the scaleX animation fill the bar from the left: at 0.12
        // only the first 12% of the 220dp track is orange.
        bar.setPivotX(0);
        barTrack.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView loading = text(label, 16, Color.WHITE, Typeface.BOLD);
        loading.setGravity(Gravity.CENTER);
        box.addView(loading);
        root.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        ObjectAnimator sx = ObjectAnimator.ofFloat(logo, "scaleX", .96f, 1.03f, .96f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(logo, "scaleY", .96f, 1.03f, .96f);
        // The bar cycles every 1.6 s while the logo pulses every 1.8 s, so the two drift out of
        // phase; all three animations repeat indefinitely.
        ObjectAnimator fill = ObjectAnimator.ofFloat(bar, "scaleX", .12f, 1f, .12f);
        sx.setRepeatCount(ObjectAnimator.INFINITE);
        sy.setRepeatCount(ObjectAnimator.INFINITE);
        fill.setRepeatCount(ObjectAnimator.INFINITE);
        sx.setDuration(1800);
        sy.setDuration(1800);
        fill.setDuration(1600);
        fill.setInterpolator(new LinearInterpolator());
        AnimatorSet set = new AnimatorSet();
        set.playTogether(sx, sy, fill);
        set.start();
    }

    /**
     * Rebuilds the signed-in screen from nothing: header, the scrolling content picked by
     * renderScreen, then the bottom nav. The widget and tutorial maps are cleared first because
     * the render methods register fresh entries; old entries would point at views no longer shown.
     */
    private void showApp() {
        fields.clear();
        spinners.clear();
        photoButtons.clear();
        navButtons.clear();
        tutorialViews.clear();

        FrameLayout root = new FrameLayout(this);
        rootFrame = root;
        root.setBackgroundColor(bg);

        LinearLayout page = vertical();
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        page.addView(header());

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = vertical();
        content.setPadding(dp(14), dp(8), dp(14), dp(12));
        scroll.addView(content);
        // Weight 1 with zero height lets the scroll take whatever height the header and bottom nav
        // leave.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Content is rendered before bottomNav, so the screen's tutorial keys are registered first
        // and bottomNav then adds bottom_menu.
        renderScreen(content);
        page.addView(bottomNav());
        setContentView(root);
    }

    private View header() {
        LinearLayout head = horizontal();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(14), dp(14), dp(14), dp(10));
        head.setBackgroundColor(Color.WHITE);

        ImageView logo = new ImageView(this);
        logo.setImageResource(getResources().getIdentifier("raldatix_logo", "drawable", getPackageName()));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(50), dp(50));
        logo.setLayoutParams(lp);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        head.addView(logo);

        LinearLayout titles = vertical();
        titles.setPadding(dp(10), 0, dp(8), 0);
        // Title and subtitle are fixed when the header is built and change only on the next
        // showApp.
        TextView name = text(screenTitle(), 20, ink, Typeface.BOLD);
        TextView sub = text(customerName(), 13, muted, Typeface.BOLD);
        titles.addView(name);
        titles.addView(sub);
        head.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button update = smallButton("Atualizar");
        // Refresh reloads /me and rebuilds the current tab; screen is left unchanged, so the user
        // stays on the same tab.
        update.setOnClickListener(v -> {
            showLoading("Atualizando dados");
            loadDashboard(() -> {
                showApp();
                showCenterPopup("Pronto", "Dados atualizados.", true);
            });
        });
        LinearLayout.LayoutParams updateParams = new LinearLayout.LayoutParams(dp(96), dp(44));
        updateParams.setMargins(0, 0, dp(10), 0);
        head.addView(update, updateParams);

        Button out = smallButton("Sair");
        out.setOnClickListener(v -> logout());
        LinearLayout.LayoutParams outParams = new LinearLayout.LayoutParams(dp(74), dp(44));
        outParams.setMargins(dp(2), 0, 0, 0);
        head.addView(out, outParams);

        return head;
    }

    private void renderScreen(LinearLayout content) {
        // cadastro has no bottom-nav tab; it is reached only through the button on the referral
        // screen.
        if ("equipamentos".equals(screen)) renderEquipments(content);
        else if ("chamado".equals(screen)) renderTicket(content);
        else if ("financeiro".equals(screen)) renderFinance(content);
        else if ("documentos".equals(screen)) renderDocuments(content);
        else if ("indicacoes".equals(screen)) renderReferrals(content);
        else if ("cadastro".equals(screen)) renderSignup(content);
        else if ("status".equals(screen)) renderStatus(content);
        else renderDashboard(content);
    }

    /**
     * Draws the home tab from dashboard sections. obj and arr return empty JSON for missing
     * sections, so each line falls back to its default; a missing monthly fee, for example, is
     * formatted from 0.
     */
    private void renderDashboard(LinearLayout content) {
        content.addView(bannerCarousel());

        JSONObject assinatura = obj(dashboard, "assinatura");
        JSONObject cont = obj(dashboard, "contadores");
        JSONArray equipamentos = arr(dashboard, "equipamentos");
        JSONArray pagamentos = arr(dashboard, "pagamentos");
        JSONArray documentos = arr(dashboard, "documentos");

        LinearLayout hero = card();
        hero.setBackground(rounded(navy, 22));
        TextView hello = text("Ola, " + customerName(), 23, Color.WHITE, Typeface.BOLD);
        TextView plan = text("Plano " + assinatura.optString("plano_nome", "Aurora Care") + " | " + money(assinatura.optDouble("valor_mensal", 0)), 14, Color.WHITE, Typeface.BOLD);
        TextView status = text("Status: " + statusLabel(assinatura.optString("status", "pendente")) + "  -  vencimento dia " + assinatura.optString("dia_vencimento", "-"), 13, Color.rgb(220, 235, 255), Typeface.NORMAL);
        hero.addView(hello);
        hero.addView(plan);
        hero.addView(status);
        content.addView(hero);
        tutorialViews.put("dashboard_hero", hero);

        content.addView(swipeLeftHint());

        HorizontalScrollView metricScroll = new HorizontalScrollView(this);
        metricScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout metrics = horizontal();
        // The equipment count is the array length, while the other three numbers are server
        // counters that default to 0.
        metrics.addView(metricCard("Equipamentos", String.valueOf(equipamentos.length()), "cadastrados"));
        metrics.addView(metricCard("Chamados", String.valueOf(cont.optInt("chamados_abertos", 0)), "abertos"));
        metrics.addView(metricCard("Corretivas", String.valueOf(cont.optInt("corretivas_disponiveis", 0)), "liberadas"));
        metrics.addView(metricCard("Carencia", String.valueOf(cont.optInt("equipamentos_em_carencia", 0)), "equipamentos"));
        metricScroll.addView(metrics);
        content.addView(metricScroll);
        tutorialViews.put("dashboard_metrics", metricScroll);

        LinearLayout actions = card();
        actions.addView(text("Acoes principais", 18, ink, Typeface.BOLD));
        LinearLayout row = horizontal();
        row.addView(actionButton("Abrir chamado", "chamado"));
        row.addView(actionButton("Documentos", "documentos"));
        row.addView(actionButton("Financeiro", "financeiro"));
        actions.addView(row);
        content.addView(actions);
        tutorialViews.put("dashboard_actions", actions);

        LinearLayout important = card();
        important.addView(text("Importante agora", 18, ink, Typeface.BOLD));
        important.addView(infoLine("Proxima visita", nextVisitText()));
        important.addView(infoLine("Proximo pagamento", nextPaymentText(pagamentos)));
        // The first document in server order is shown as the recent one.
        important.addView(infoLine("Documento recente", documentos.length() > 0 ? objAt(documentos, 0).optString("titulo", "Documento disponivel") : "Nenhum documento novo"));
        content.addView(important);
        tutorialViews.put("dashboard_alerts", important);
    }

    private View bannerCarousel() {
        ViewFlipper flipper = new ViewFlipper(this);
        flipper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(210)));
        flipper.setBackground(rounded(Color.rgb(5, 16, 38), 18));
        // Three slides rotate every 3.5 s and start flipping on their own.
        flipper.setFlipInterval(3500);
        flipper.setAutoStart(true);
        flipper.setInAnimation(this, android.R.anim.slide_in_left);
        flipper.setOutAnimation(this, android.R.anim.slide_out_right);

        int logoId = getResources().getIdentifier("raldatix_logo", "drawable", getPackageName());
        int[] bannerIds = new int[]{
                getResources().getIdentifier("banner1", "drawable", getPackageName()),
                getResources().getIdentifier("banner2", "drawable", getPackageName()),
                getResources().getIdentifier("banner3", "drawable", getPackageName())
        };

        // Missing banner drawables fall back to the logo
        for (int bannerId : bannerIds) {
            FrameLayout slide = new FrameLayout(this);
            slide.setBackgroundColor(Color.rgb(5, 16, 38));
            ImageView img = new ImageView(this);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setAdjustViewBounds(true);
            img.setImageResource(bannerId != 0 ? bannerId : logoId);
            slide.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            flipper.addView(slide, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        tutorialViews.put("carousel", flipper);
        return flipper;
    }

    /**
     * Draws one card per equipment. The first photo, if any, loads asynchronously into a 150dp
     * image. When em_carencia is 1 the ticket button is blue, disabled and labelled Em carencia;
     * otherwise it stores the equipment id and switches to the ticket tab, where renderTicket
     * preselects it.
     */
    private void renderEquipments(LinearLayout content) {
        JSONArray items = arr(dashboard, "equipamentos");
        if (items.length() == 0) {
            content.addView(emptyCard("Nenhum equipamento cadastrado."));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject eq = objAt(items, i);
            LinearLayout c = card();
            JSONArray fotos = arr(eq, "fotos");
            if (fotos.length() > 0) {
                ImageView photo = new ImageView(this);
                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                c.addView(photo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(150)));
                loadImage(objAt(fotos, 0).optString("arquivo_url"), photo);
            }
            c.addView(text(equipmentName(eq), 19, ink, Typeface.BOLD));
            c.addView(text(eq.optString("marca", "") + " " + eq.optString("modelo", "") + " | " + eq.optString("ambiente", ""), 13, muted, Typeface.NORMAL));
            // Status falls back from status to status_vistoria to "-", and the result then goes
            // through statusLabel.
            c.addView(infoLine("Status", statusLabel(eq.optString("status", eq.optString("status_vistoria", "-")))) );
            c.addView(infoLine("Carencia", eq.optInt("em_carencia", 0) == 1 ? "Ate " + date(eq.optString("data_carencia_fim")) : "Liberado"));

            LinearLayout buttons = horizontal();
            Button gallery = secondaryButton("Ver fotos");
            gallery.setOnClickListener(v -> showPhotos(eq));
            buttons.addView(gallery);

            Button ticket = eq.optInt("em_carencia", 0) == 1 ? secondaryButton("Em carencia") : primaryButton("Abrir chamado");
            ticket.setEnabled(eq.optInt("em_carencia", 0) != 1);
            ticket.setOnClickListener(v -> {
                selectedTicketEquipmentId = eq.optString("id");
                selectScreen("chamado");
            });
            buttons.addView(ticket);
            c.addView(buttons);
            content.addView(c);
            // Only the first card is registered as the tutorial's equipment_card.
            if (i == 0) tutorialViews.put("equipment_card", c);
        }
    }

    /**
     * Lists every photo of the equipment in a scrolling dialog; each image loads on its own io
     * task and shows the logo if loading throws.
     */
    private void showPhotos(JSONObject eq) {
        JSONArray fotos = arr(eq, "fotos");
        if (fotos.length() == 0) {
            showCenterPopup("Fotos", "Nenhuma foto disponivel.", false);
            return;
        }
        LinearLayout list = vertical();
        list.setPadding(dp(8), dp(8), dp(8), dp(8));
        for (int i = 0; i < fotos.length(); i++) {
            ImageView img = new ImageView(this);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            list.addView(img, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(210)));
            loadImage(objAt(fotos, i).optString("arquivo_url"), img);
            addSpacer(list, 8);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        new AlertDialog.Builder(this)
                .setTitle(equipmentName(eq))
                .setView(scroll)
                .setPositiveButton("Fechar", null)
                .show();
    }

    /**
     * Builds the ticket form. The spinner labels follow the order of the equipment array, so a
     * spinner position is also an index into that array, which onTicketClick relies on.
     */
    private void renderTicket(LinearLayout content) {
        JSONArray equipments = arr(dashboard, "equipamentos");
        LinearLayout form = card();
        form.addView(text("Abrir chamado", 22, ink, Typeface.BOLD));
        form.addView(text("Solicite atendimento para um equipamento cadastrado.", 13, muted, Typeface.NORMAL));

        Spinner spinner = new Spinner(this);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < equipments.length(); i++) labels.add(equipmentName(objAt(equipments, i)));
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        int selectedIndex = 0;
        // Preselects the equipment whose id matches selectedTicketEquipmentId; with no match, or
        // an empty id, position 0 stays. setSelection is skipped when the list is empty.
        for (int i = 0; i < equipments.length(); i++) {
            if (objAt(equipments, i).optString("id").equals(selectedTicketEquipmentId)) selectedIndex = i;
        }
        if (equipments.length() > 0) spinner.setSelection(selectedIndex);
        form.addView(label("Equipamento"));
        form.addView(spinner);

        Spinner problem = choiceSpinner(new String[]{"Não gela", "Queda de energia", "Curto elétrico", "Não liga nada", "Vazando água", "Mal cheiro", "Gelando pouco", "Led piscando"});
        EditText desc = input("Descricao do problema", false);
        desc.setMinLines(4);
        Spinner priority = new Spinner(this);
        List<String> priorities = new ArrayList<>();
        // The priority strings are sent to the server exactly as listed, and media comes first as
        // the default.
        priorities.add("media"); priorities.add("alta"); priorities.add("baixa");
        priority.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, priorities));

        form.addView(label("Tipo de problema"));
        form.addView(problem);
        form.addView(desc);
        form.addView(label("Urgencia"));
        form.addView(priority);

        Button photo = secondaryButton("Tirar foto do problema");
        photoButtons.put("ticket_photo", photo);
        // The key ticket_photo makes onActivityResult store the capture in ticketPhotoUri rather
        // than in signupPhotos.
        photo.setOnClickListener(v -> startCamera("ticket_photo"));
        form.addView(photo);

        Button send = primaryButton("Enviar chamado");
        form.addView(send);
        content.addView(form);
        tutorialViews.put("ticket_form", form);

        // The send handler is a TicketClickListener built from the same equipment array and
        // widgets that onTicketClick takes.
        send.setOnClickListener(new TicketClickListener(this, equipments, spinner, problem, desc, priority));
    }

    /**
     * Checks the chosen equipment before submitting: an empty list and an equipment in its grace
     * period (em_carencia 1) are both refused with a popup. Problem and priority come from fixed
     * non-empty lists, so their selected items are present.
     */
    void onTicketClick(JSONArray equipments, Spinner spinner, Spinner problem, EditText desc, Spinner priority, View v) {
        if (equipments.length() == 0) {
            showCenterPopup("Chamado bloqueado", "Nao ha equipamento cadastrado.", false);
            return;
        }
        JSONObject eq = objAt(equipments, spinner.getSelectedItemPosition());
        if (eq.optInt("em_carencia", 0) == 1) {
            showCenterPopup("Ainda em carencia", "Este equipamento ainda esta no periodo de carencia e nao permite chamado corretivo agora.", false);
            return;
        }
        submitTicket(eq.optString("id"), problem.getSelectedItem().toString(), desc.getText().toString(), priority.getSelectedItem().toString());
    }

    /**
     * Requires a non-blank problem and a description of at least 8 characters after trimming; for
     * example "  vaza " trims to 4 and is refused. The upload runs on io and attaches the photo
     * only if one was captured. On success the dashboard is reloaded and the home tab shown; on
     * failure the current tab is rebuilt and the message shown.
     */
    private void submitTicket(String equipmentId, String problem, String desc, String priority) {
        if (problem.trim().isEmpty() || desc.trim().length() < 8) {
            showCenterPopup("Dados incompletos", "Informe o problema e descreva o ocorrido.", false);
            return;
        }
        showLoading("Enviando chamado");
        io.execute(() -> {
            try {
                Map<String, String> form = new HashMap<>();
                form.put("equipamento_id", equipmentId);
                form.put("tipo_problema", problem);
                form.put("descricao", desc);
                form.put("prioridade", priority);
                Map<String, Uri> files = new HashMap<>();
                if (ticketPhotoUri != null) files.put("foto_chamado", ticketPhotoUri);
                multipart("/chamados", form, files);
                // Cleared only after the upload returns, so a failed send keeps the photo for the
                // next try.
                ticketPhotoUri = null;
                loadDashboard(() -> {
                    screen = "dashboard";
                    showApp();
                    showCenterPopup("Chamado enviado", "Sua solicitacao foi registrada com sucesso.", true);
                });
            } catch (Exception error) {
                runMain(() -> {
                    showApp();
                    showCenterPopup("Falha no chamado", error.getMessage(), false);
                });
            }
        });
    }

    /**
     * Draws one card per payment in server order; a pay button appears only when link_pagamento is
     * non-empty, and it opens the link in an external viewer.
     */
    private void renderFinance(LinearLayout content) {
        JSONArray payments = arr(dashboard, "pagamentos");
        if (payments.length() == 0) {
            content.addView(emptyCard("Nenhum pagamento encontrado."));
            return;
        }
        for (int i = 0; i < payments.length(); i++) {
            JSONObject p = objAt(payments, i);
            LinearLayout c = card();
            c.addView(text(p.optString("referencia", "Mensalidade"), 19, ink, Typeface.BOLD));
            c.addView(infoLine("Valor", money(p.optDouble("valor", 0))));
            c.addView(infoLine("Vencimento", date(p.optString("data_vencimento"))));
            c.addView(infoLine("Status", statusLabel(p.optString("status", "pendente"))));
            String link = p.optString("link_pagamento", "");
            if (!link.isEmpty()) {
                Button pay = primaryButton("Abrir pagamento");
                pay.setOnClickListener(v -> openUrl(link));
                c.addView(pay);
            }
            content.addView(c);
            if (i == 0) tutorialViews.put("finance_card", c);
        }
    }

    private void renderDocuments(LinearLayout content) {
        JSONArray docs = arr(dashboard, "documentos");
        LinearLayout top = card();
        top.addView(text("Documentos", 22, ink, Typeface.BOLD));
        top.addView(text("Contratos, notas fiscais, OS, relatorios e arquivos tecnicos enviados pela Aurora.", 13, muted, Typeface.NORMAL));
        content.addView(top);
        tutorialViews.put("documents_intro", top);
        if (docs.length() == 0) {
            content.addView(emptyCard("Nenhum documento disponivel no momento."));
            return;
        }
        for (int i = 0; i < docs.length(); i++) {
            JSONObject d = objAt(docs, i);
            LinearLayout c = card();
            c.addView(text(d.optString("titulo", "Documento"), 18, ink, Typeface.BOLD));
            c.addView(infoLine("Tipo", d.optString("tipo_documento", "-")));
            // The date prefers data_documento and falls back to created_at; date() then shortens
            // either value to its first ten characters.
            c.addView(infoLine("Data", date(d.optString("data_documento", d.optString("created_at", "")))));
            String url = d.optString("arquivo_url", "");
            if (!url.isEmpty()) {
                Button open = primaryButton("Abrir documento");
                open.setOnClickListener(v -> openUrl(url));
                c.addView(open);
            }
            content.addView(c);
            if (i == 0) tutorialViews.put("document_card", c);
        }
    }

    /**
     * Shows the referral code and the commission total, then one card per referral; a commission
     * of zero or less is shown as pendente.
     */
    private void renderReferrals(LinearLayout content) {
        JSONObject com = obj(dashboard, "comissoes");
        JSONArray indicacoes = arr(dashboard, "indicacoes");
        LinearLayout hero = card();
        hero.addView(text("Indicacoes", 22, ink, Typeface.BOLD));
        hero.addView(infoLine("Codigo", dashboard.optString("codigo_indicacao", "-")));
        hero.addView(infoLine("A receber", money(com.optDouble("valor_a_receber", 0))));
        Button signup = primaryButton("Cadastrar indicado");
        // This button is the only way into the cadastro screen.
        signup.setOnClickListener(v -> selectScreen("cadastro"));
        hero.addView(signup);
        content.addView(hero);
        tutorialViews.put("referral_hero", hero);

        for (int i = 0; i < indicacoes.length(); i++) {
            JSONObject item = objAt(indicacoes, i);
            LinearLayout c = card();
            c.addView(text(item.optString("nome", "Indicado"), 18, ink, Typeface.BOLD));
            c.addView(infoLine("Status", statusLabel(item.optString("status", "pendente_analise"))));
            c.addView(infoLine("Comissao", item.optDouble("valor_comissao", 0) > 0 ? money(item.optDouble("valor_comissao", 0)) : "pendente"));
            content.addView(c);
        }
    }

    /**
     * Rebuilds the signup form and then refills it from the drafts. restoreSignupDraft must run
     * after every field and spinner exists, and syncDocumentPassword after the restore, so the
     * locked password fields show the restored document digits.
     */
    private void renderSignup(LinearLayout content) {
        LinearLayout form = card();
        form.addView(text("Cadastrar indicado", 22, ink, Typeface.BOLD));
        form.addView(text("Cadastro direto para analise Aurora Care.", 13, muted, Typeface.NORMAL));
        addField(form, "nome", "Nome completo", false);
        addField(form, "email", "E-mail", false);
        addField(form, "whatsapp", "WhatsApp", false);
        addField(form, "telefone", "Telefone", false);
        addDocumentField(form);
        addLockedPasswordField(form, "senha", "Senha automatica");
        addLockedPasswordField(form, "senha_confirmar", "Confirmacao automatica");
        addCepField(form);
        addField(form, "logradouro", "Endereco", false);
        addField(form, "numero", "Numero", false);
        addField(form, "bairro", "Bairro", false);
        addField(form, "cidade", "Cidade", false);
        addField(form, "estado", "Estado", false);

        addSpacer(form, 10);
        form.addView(text("Equipamentos do indicado", 18, ink, Typeface.BOLD));
        form.addView(text("Adicione ate 5 equipamentos para a vistoria inicial.", 13, muted, Typeface.NORMAL));

        // Blocks are numbered from 1, matching the indices that eqKey and photoKey use in
        // validation and upload.
        for (int i = 1; i <= signupEquipmentCount; i++) addSignupEquipment(form, i);

        LinearLayout controls = horizontal();
        Button addEquipment = secondaryButton("Adicionar equipamento");
        addEquipment.setEnabled(signupEquipmentCount < MAX_SIGNUP_EQUIPMENTS);
        // Adding or removing a block saves the drafts first, because showApp replaces every widget
        // and clears the field maps.
        addEquipment.setOnClickListener(v -> {
            saveSignupDraft();
            if (signupEquipmentCount < MAX_SIGNUP_EQUIPMENTS) {
                signupEquipmentCount++;
                showApp();
            } else {
                showCenterPopup("Limite atingido", "O cadastro permite ate 5 equipamentos.", false);
            }
        });
        controls.addView(addEquipment, new LinearLayout.LayoutParams(0, dp(52), 1));

        if (signupEquipmentCount > 1) {
            Button removeEquipment = secondaryButton("Remover ultimo");
            removeEquipment.setOnClickListener(v -> {
                saveSignupDraft();
                // The last block's drafts and photos are dropped before the count goes down, so a
                // block added again starts empty.
                clearEquipmentDraft(signupEquipmentCount);
                signupEquipmentCount--;
                showApp();
            });
            LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(0, dp(52), 1);
            removeParams.setMargins(dp(8), 0, 0, 0);
            controls.addView(removeEquipment, removeParams);
        }
        form.addView(controls);

        Button send = primaryButton("Enviar cadastro");
        send.setOnClickListener(v -> submitSignup());
        form.addView(send);
        restoreSignupDraft();
        syncDocumentPassword();
        content.addView(form);
        tutorialViews.put("signup_form", form);
    }

    /**
     * Validates in a fixed order before any network call: document check digits, then the required
     * fields (telefone is optional), then for each equipment its four required values and all four
     * photos. The first failure shows a popup and stops.
     */
    private void submitSignup() {
        // Saving first keeps the typed values if the upload fails, because the failure path
        // rebuilds the form through showApp.
        saveSignupDraft();
        String documentDigits = digits(val("cpf_cnpj"));
        if (!isValidCpfCnpj(documentDigits)) {
            showCenterPopup("Documento invalido", "Informe um CPF ou CNPJ valido.", false);
            return;
        }
        syncDocumentPassword();

        String[] required = {"nome", "email", "whatsapp", "cpf_cnpj", "cep", "logradouro", "numero", "bairro", "cidade", "estado"};
        for (String key : required) {
            if (val(key).trim().isEmpty()) {
                showCenterPopup("Cadastro incompleto", "Preencha todos os campos obrigatorios.", false);
                return;
            }
        }

        for (int i = 1; i <= signupEquipmentCount; i++) {
            if (val(eqKey(i, "marca")).trim().isEmpty()
                    || spinVal(eqKey(i, "categoria")).trim().isEmpty()
                    || spinVal(eqKey(i, "tipo")).trim().isEmpty()
                    || val(eqKey(i, "ambiente")).trim().isEmpty()) {
                showCenterPopup("Equipamento incompleto", "Preencha marca, categoria, tipo e ambiente de todos os equipamentos.", false);
                return;
            }
            for (String field : PHOTO_FIELDS) {
                if (!signupPhotos.containsKey(photoKey(i, field))) {
                    showCenterPopup("Fotos obrigatorias", "Tire todas as fotos obrigatorias do equipamento " + i + ".", false);
                    return;
                }
            }
        }

        Map<String, String> form = new HashMap<>();
        form.put("nome", val("nome"));
        form.put("email", val("email"));
        form.put("whatsapp", val("whatsapp"));
        form.put("telefone", val("telefone"));
        form.put("cpf_cnpj", val("cpf_cnpj"));
        // The password sent is the bare document digits, the same value syncDocumentPassword shows
        // in the locked fields. Fourteen digits mark a juridica person and eleven a fisica one.
        form.put("senha", documentDigits);
        form.put("senha_confirmar", documentDigits);
        form.put("tipo_pessoa", documentDigits.length() == 14 ? "juridica" : "fisica");
        form.put("cep", val("cep"));
        form.put("logradouro", val("logradouro"));
        form.put("numero", val("numero"));
        form.put("bairro", val("bairro"));
        form.put("cidade", val("cidade"));
        form.put("estado", val("estado"));
        // Ties the new signup to the signed-in customer's referral code from dashboard.
        form.put("codigo_indicacao", dashboard.optString("codigo_indicacao", ""));
        form.put("foi_indicacao", "1");
        form.put("tipo_cliente", "residencial");
        form.put("quantidade_inicial", String.valueOf(signupEquipmentCount));

        // Text parts use bracketed names, for example equipamentos[2][marca] for the second block;
        // the tipo spinner is sent as tipo_equipamento and the serie field as serial_number.
        for (int i = 1; i <= signupEquipmentCount; i++) {
            form.put("equipamentos[" + i + "][marca]", val(eqKey(i, "marca")));
            form.put("equipamentos[" + i + "][modelo]", val(eqKey(i, "modelo")));
            form.put("equipamentos[" + i + "][categoria]", spinVal(eqKey(i, "categoria")));
            form.put("equipamentos[" + i + "][tipo_equipamento]", spinVal(eqKey(i, "tipo")));
            form.put("equipamentos[" + i + "][serial_number]", val(eqKey(i, "serie")));
            form.put("equipamentos[" + i + "][ambiente]", val(eqKey(i, "ambiente")));
            form.put("equipamentos[" + i + "][local_instalacao]", val(eqKey(i, "local")));
        }

        Map<String, Uri> files = new HashMap<>();
        for (int i = 1; i <= signupEquipmentCount; i++) {
            for (String field : PHOTO_FIELDS) {
                Uri uri = signupPhotos.get(photoKey(i, field));
                // File parts are named equipamentos_<n>_<slot>, for example
                // equipamentos_1_foto_ambiente; the validation above already ensured every slot is
                // filled.
                if (uri != null) files.put("equipamentos_" + i + "_" + field, uri);
            }
        }

        showLoading("Enviando cadastro");
        io.execute(() -> {
            try {
                multipart("/indicados", form, files);
                // Drafts, photos and the block count are reset only after the server accepts the
                // upload; on failure they stay for another try.
                signupPhotos.clear();
                signupDraft.clear();
                spinnerDraft.clear();
                signupEquipmentCount = 1;
                loadDashboard(() -> {
                    screen = "indicacoes";
                    showApp();
                    showCenterPopup("Cadastro enviado", "O indicado apareceu na lista como pendente de analise.", true);
                });
            } catch (Exception error) {
                runMain(() -> {
                    showApp();
                    showCenterPopup("Falha no cadastro", error.getMessage(), false);
                });
            }
        });
    }

    private void renderStatus(LinearLayout content) {
        JSONObject s = obj(dashboard, "status_solicitacao");
        JSONObject assinatura = obj(dashboard, "assinatura");
        // The step comes from status_solicitacao.status, then assinatura.status, then
        // pendente_analise; the same value drives both the label and the explanatory text.
        String status = s.optString("status", assinatura.optString("status", "pendente_analise"));
        LinearLayout c = card();
        c.addView(text("Status da assinatura", 22, ink, Typeface.BOLD));
        c.addView(infoLine("Protocolo", s.optString("protocolo", "-")));
        c.addView(infoLine("Etapa atual", statusLabel(status)));
        c.addView(infoLine("Plano", assinatura.optString("plano_nome", "Aurora Care")));
        c.addView(infoLine("Valor", money(assinatura.optDouble("valor_mensal", 0))));
        c.addView(text(statusMessage(status), 14, muted, Typeface.NORMAL));
        content.addView(c);
        tutorialViews.put("status_card", c);
    }

    /**
     * Wraps the swipe hint and a horizontally scrolling row of tabs; the whole wrapper is the
     * bottom_menu tutorial target.
     */
    private View bottomNav() {
        LinearLayout wrap = vertical();
        wrap.addView(swipeLeftHint(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(22)));

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout nav = horizontal();
        nav.setPadding(dp(8), dp(8), dp(8), dp(8));
        nav.setBackgroundColor(Color.WHITE);
        addNav(nav, "dashboard", "Inicio");
        addNav(nav, "equipamentos", "Equip.");
        addNav(nav, "chamado", "Chamado");
        addNav(nav, "financeiro", "Financeiro");
        addNav(nav, "documentos", "Docs");
        addNav(nav, "indicacoes", "Indic.");
        addNav(nav, "status", "Status");
        scroll.addView(nav);
        // Bring the active tab into view once the layout is measured
        scroll.post(() -> {
            View active = navButtons.get(screen);
            // Scrolls so the active tab starts 18dp from the left edge, clamped to 0 for the first
            // tabs.
            if (active != null) scroll.smoothScrollTo(Math.max(0, active.getLeft() - dp(18)), 0);
        });
        wrap.addView(scroll);
        tutorialViews.put("bottom_menu", wrap);
        return wrap;
    }

    /**
     * Each tab is 104dp wide with 4dp margins on each side, so the seven tabs need 784dp plus 16dp
     * of padding, which is why the row scrolls sideways. Both the active tab and the tutorial's
     * target tab are painted orange.
     */
    private void addNav(LinearLayout nav, String key, String label) {
        Button btn = new Button(this);
        btn.setText(label);
        btn.setTextSize(12f);
        btn.setAllCaps(false);
        btn.setSingleLine(false);
        btn.setMaxLines(2);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(6), 0, dp(6), 0);
        btn.setTextColor(Color.WHITE);
        btn.setBackground(rounded(key.equals(screen) || key.equals(tutorialTarget) ? orange : blue, 14));
        btn.setOnClickListener(v -> selectScreen(key));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(104), dp(54));
        lp.setMargins(dp(4), 0, dp(4), 0);
        nav.addView(btn, lp);
        navButtons.put(key, btn);
    }

    /**
     * Leaving the signup screen saves its drafts first, since showApp drops the old widgets; every
     * tab change rebuilds the whole screen.
     */
    private void selectScreen(String key) {
        if ("cadastro".equals(screen)) saveSignupDraft();
        screen = key;
        showApp();
    }

    /**
     * Fetches /me on io and runs after on the main thread. An IOException (no connection, timeout)
     * keeps the token and shows the login form if no data was ever loaded, or the current app
     * screen otherwise. Any other failure, including an HTTP error status that requestJson raises
     * as a plain Exception, clears the stored token and shows the login form as an expired
     * session.
     */
    private void loadDashboard(Runnable after) {
        io.execute(() -> {
            try {
                dashboard = getJson("/me", true);
                runMain(after);
            } catch (Exception error) {
                runMain(() -> {
                    if (error instanceof IOException) {
                        if (dashboard == null) showLogin(); else showApp();
                        showCenterPopup("Falha de conexao", error.getMessage(), false);
                        return;
                    }
                    token = "";
                    prefs.edit().remove("token").apply();
                    showLogin();
                    showCenterPopup("Sessao expirada", error.getMessage(), false);
                });
            }
        });
    }

    /**
     * Asks the server for the latest version code without the token. A missing field defaults to
     * the current code and any failure is ignored, so the dialog appears only when the server
     * reports a higher number.
     */
    private void checkAppVersion() {
        io.execute(() -> {
            try {
                JSONObject info = getJson("/app-version?platform=android&version_code=" + APP_VERSION_CODE, false);
                int latest = info.optInt("latest_version_code", APP_VERSION_CODE);
                if (latest > APP_VERSION_CODE && !updatePopupShown) {
                    updatePopupShown = true;
                    runMain(() -> showUpdateDialog(info));
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Without force_update the dialog also offers Depois; with it, Atualizar is the only button.
     * The apk_url is opened through openUrl.
     */
    private void showUpdateDialog(JSONObject info) {
        String url = info.optString("apk_url", "https://portal.example");
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Atualizacao disponivel")
                .setMessage(info.optString("message", "Existe uma nova versao do Aurora Care."))
                .setPositiveButton("Atualizar", (d, w) -> openUrl(url));
        if (!info.optBoolean("force_update", false)) builder.setNegativeButton("Depois", null);
        builder.show();
    }

    /**
     * Runs once per device, since finishing or skipping sets the tutorial_done preference. The 600
     * ms delay lets the first app screen lay out before step 0 rebuilds it.
     */
    private void maybeStartTutorial() {
        if (tutorialRunning || prefs.getBoolean("tutorial_done", false)) return;
        tutorialRunning = true;
        main.postDelayed(() -> {
            tutorialIndex = 0;
            showTutorialStep();
        }, 600);
    }

    /**
     * Index of the tutorial step on screen; the Proximo button advances it.
     */
    private int tutorialIndex = 0;

    /**
     * Shows one step: switches to the step's screen, rebuilds it, then waits 180 ms so the target
     * views are laid out and report real positions and sizes. Past the last step it finishes the
     * tutorial instead.
     */
    private void showTutorialStep() {
        // Each step: screen, target view key, title, message
        String[][] steps = new String[][]{
                {"dashboard", "bottom_menu", "Menu inferior", "Deslize para o lado para ver todas as secoes do app. Os botoes levam direto para cada area."},
                {"dashboard", "nav_dashboard", "Inicio", "O botao Inicio volta para o resumo principal do cliente."},
                {"dashboard", "carousel", "Avisos e campanhas", "Aqui aparecem as promoções e campanhas ativas no momento."},
                {"dashboard", "dashboard_hero", "Resumo da assinatura", "Em poucos segundos você ve o plano, valor, vencimento e status principal."},
                {"dashboard", "dashboard_metrics", "Indicadores rapidos", "Estes numeros mostram equipamentos, chamados, corretivas e carencia."},
                {"dashboard", "dashboard_actions", "Atalhos principais", "Os atalhos agiliza o processo para abrir chamado, ver documentos ou financeiro."},
                {"equipamentos", "nav_equipamentos", "Equipamentos", "Toque aqui para ver os equipamentos vinculados ao plano."},
                {"equipamentos", "equipment_card", "Card do equipamento", "Cada card mostra foto, ambiente, status, carencia e botao para abrir chamado quando liberado."},
                {"chamado", "nav_chamado", "Abrir chamado", "Esta secao registra problemas e permite solicitar manutenção."},
                {"chamado", "ticket_form", "Formulario de chamado", "Se o equipamento estiver em carencia, o app bloqueia, para saber mais consulte as condições do seu plano."},
                {"financeiro", "nav_financeiro", "Financeiro", "Aqui ficam mensalidades, vencimentos, atrasos e links de pagamento."},
                {"financeiro", "finance_card", "Pagamento", "Cada lancamento mostra status, vencimento e valor."},
                {"documentos", "nav_documentos", "Documentos", "Contratos, notas fiscais, OS e relatorios ficam nesta area."},
                {"documentos", "documents_intro", "Arquivo do cliente", "Você encontra aqui todos os arquivos enviados pela administracao."},
                {"indicacoes", "nav_indicacoes", "Indicacoes", "Aqui ficam codigo de indicacao, pendentes, aprovados e comissoes."},
                {"indicacoes", "referral_hero", "Programa de indicacao", "Você acompanha o valor a receber e pode cadastrar um novo indicado."},
                {"status", "nav_status", "Status", "Esta secao mostra a etapa atual da assinatura ou solicitacao."},
                {"status", "status_card", "Andamento", "Use este card para entender rapidamente se esta em analise, pagamento, ativo ou bloqueado."}
        };

        if (tutorialIndex >= steps.length) {
            finishTutorial();
            return;
        }

        tutorialTarget = steps[tutorialIndex][0];
        screen = steps[tutorialIndex][0];
        showApp();
        String targetKey = steps[tutorialIndex][1];
        String title = steps[tutorialIndex][2];
        String message = steps[tutorialIndex][3];
        // tutorialIndex is read when the delayed task runs, not when it is posted.
        main.postDelayed(() -> showTutorialOverlay(targetKey, title, message, tutorialIndex, steps.length), 180);
    }

    /**
     * Marks the tutorial done and rebuilds, which drops the overlay because showApp installs a new
     * root. The screen stays on whatever tab the last shown step used.
     */
    private void finishTutorial() {
        tutorialRunning = false;
        tutorialTarget = "";
        prefs.edit().putBoolean("tutorial_done", true).apply();
        showApp();
    }

    /**
     * Draws the spotlight and the step card over rootFrame, with positions made relative to
     * rootFrame by subtracting its screen location. Example at density 1, with rootFrame at (0,80)
     * and 360x640, and a 320x100 target at (20,400): left 14, top 314, width 332, height 112. The
     * card would start at 438, but 438+210 exceeds 640, so it moves up to 94. Without a target the
     * hole falls back to an 80dp strip 120dp from the top.
     */
    private void showTutorialOverlay(String targetKey, String title, String message, int index, int total) {
        if (rootFrame == null) return;
        View target = tutorialTargetView(targetKey);
        FrameLayout overlay = new FrameLayout(this);
        rootFrame.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int[] rootLoc = new int[2];
        rootFrame.getLocationOnScreen(rootLoc);
        int left = dp(18);
        int top = dp(120);
        int width = rootFrame.getWidth() - dp(36);
        int height = dp(80);

        if (target != null) {
            int[] loc = new int[2];
            target.getLocationOnScreen(loc);
            int targetLeft = Math.max(dp(8), loc[0] - rootLoc[0] - dp(6));
            top = Math.max(dp(8), loc[1] - rootLoc[1] - dp(6));
            // Caps left at 86dp from the right edge, so even the minimum 72dp hole stays inside
            // the frame.
            left = Math.min(targetLeft, Math.max(dp(8), rootFrame.getWidth() - dp(86)));
            width = Math.max(dp(72), Math.min(rootFrame.getWidth() - left - dp(8), target.getWidth() + dp(12)));
            height = Math.max(dp(52), target.getHeight() + dp(12));
        }

        RectF hole = new RectF(left, top, left + width, top + height);
        SpotlightView spotlight = new SpotlightView(hole);
        overlay.addView(spotlight, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View ring = new View(this);
        ring.setBackground(stroked(Color.TRANSPARENT, orange, 3, 18));
        FrameLayout.LayoutParams ringParams = new FrameLayout.LayoutParams(width, height);
        ringParams.leftMargin = left;
        ringParams.topMargin = top;
        overlay.addView(ring, ringParams);

        // The ring pulses 3% wider and 8% taller once per second, indefinitely.
        ObjectAnimator pulseX = ObjectAnimator.ofFloat(ring, "scaleX", 1f, 1.03f, 1f);
        ObjectAnimator pulseY = ObjectAnimator.ofFloat(ring, "scaleY", 1f, 1.08f, 1f);
        pulseX.setDuration(1000);
        pulseY.setDuration(1000);
        pulseX.setRepeatCount(ObjectAnimator.INFINITE);
        pulseY.setRepeatCount(ObjectAnimator.INFINITE);
        AnimatorSet pulse = new AnimatorSet();
        pulse.playTogether(pulseX, pulseY);
        pulse.start();

        LinearLayout card = vertical();
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackground(rounded(Color.WHITE, 18));
        TextView count = text((index + 1) + " de " + total, 12, blue, Typeface.BOLD);
        TextView ttl = text(title, 20, ink, Typeface.BOLD);
        TextView msg = text(message, 14, muted, Typeface.NORMAL);
        card.addView(count);
        card.addView(ttl);
        card.addView(msg);

        LinearLayout actions = horizontal();
        Button skip = plainButton("Pular");
        Button next = primaryButton((index + 1) >= total ? "Concluir" : "Proximo");
        // Skip finishes directly; the rebuild in finishTutorial discards this overlay together
        // with the old root.
        skip.setOnClickListener(v -> finishTutorial());
        next.setOnClickListener(v -> {
            rootFrame.removeView(overlay);
            tutorialIndex++;
            showTutorialStep();
        });
        actions.addView(skip, new LinearLayout.LayoutParams(0, dp(52), 1));
        actions.addView(next, new LinearLayout.LayoutParams(0, dp(52), 1));
        card.addView(actions);

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(rootFrame.getWidth() - dp(32), ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.leftMargin = dp(16);
        // Place the card below the highlight, or above it when it would not fit
        int cardTop = top + height + dp(12);
        if (cardTop + dp(210) > rootFrame.getHeight()) cardTop = Math.max(dp(16), top - dp(220));
        cardParams.topMargin = cardTop;
        overlay.addView(card, cardParams);
    }

    /**
     * Keys starting with nav_ name bottom tabs, so nav_chamado looks up navButtons under chamado.
     * Other keys come from tutorialViews; a key not registered on the current screen gives null,
     * and the overlay then uses its default box.
     */
    private View tutorialTargetView(String key) {
        if (key == null) return null;
        if (key.startsWith("nav_")) return navButtons.get(key.substring(4));
        return tutorialViews.get(key);
    }

    // Dims the screen and cuts a rounded hole around the highlighted view
    private class SpotlightView extends View {
        private final RectF hole;
        private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SpotlightView(RectF hole) {
            super(MainActivity.this);
            this.hole = hole;
            dimPaint.setColor(Color.argb(184, 3, 13, 32));
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // The software layer gives this view its own bitmap, so drawing with CLEAR erases the
            // dim paint inside the hole and lets the views underneath show through.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The whole view is dimmed first; the hole is then cleared with 18dp corners, the same
            // radius as the ring drawn on top of it.
            canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
            canvas.drawRoundRect(hole, dp(18), dp(18), clearPaint);
        }
    }

    /**
     * Opens the system camera with a MediaStore Uri as the output target. Without camera
     * permission it requests it, asks the user to tap again and records no pending state. The key
     * decides which slot onActivityResult fills.
     */
    private void startCamera(String key) {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PERMISSIONS);
            showCenterPopup("Camera", "Autorize a camera e toque novamente no botao.", false);
            return;
        }
        pendingPhotoKey = key;
        pendingPhotoUri = createImageUri();
        if (pendingPhotoUri == null) {
            showCenterPopup("Camera", "Nao foi possivel preparar a foto.", false);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes straight to this Uri; nothing is read from the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQ_CAMERA);
        } catch (Exception e) {
            showCenterPopup("Camera", "Nao foi possivel abrir a camera.", false);
        }
    }

    /**
     * Inserts a new image entry named with the current milliseconds; from Android Q the file is
     * placed under Pictures/AuroraCare. The resolver returns null when the insert fails, which
     * startCamera checks.
     */
    private Uri createImageUri() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "aurora_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/AuroraCare");
        }
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful camera result with a pending Uri is stored: ticket_photo goes to
        // ticketPhotoUri, any other key to signupPhotos. The matching button, if registered on the
        // current screen, turns green. The pending values are cleared after every result,
        // cancellations included.
        if (requestCode == REQ_CAMERA && resultCode == RESULT_OK && pendingPhotoUri != null) {
            if ("ticket_photo".equals(pendingPhotoKey)) {
                ticketPhotoUri = pendingPhotoUri;
            } else {
                signupPhotos.put(pendingPhotoKey, pendingPhotoUri);
            }
            Button button = photoButtons.get(pendingPhotoKey);
            if (button != null) {
                button.setText("Foto adicionada");
                button.setBackground(rounded(green, 14));
            }
            showCenterPopup("Foto salva", "A foto foi adicionada ao formulario.", true);
        }
        pendingPhotoKey = "";
        pendingPhotoUri = null;
    }

    private JSONObject postJson(String path, JSONObject body, boolean auth) throws Exception {
        return requestJson("POST", path, body, auth);
    }

    private JSONObject getJson(String path, boolean auth) throws Exception {
        return requestJson("GET", path, null, auth);
    }

    /**
     * Sends one JSON request and returns the parsed body. An error status reads the error stream
     * and throws an Exception carrying the body's message field or a generic text; an empty body
     * becomes an empty object. Both timeouts are 18 s.
     */
    private JSONObject requestJson(String method, String path, JSONObject body, boolean auth) throws Exception {
        URL url = new URL(API_BASE + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(18000);
        conn.setReadTimeout(18000);
        conn.setRequestProperty("Accept", "application/json");
        // The token is added only when auth is true; login, password reset and the version check
        // send none.
        if (auth) conn.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
        }
        int code = conn.getResponseCode();
        String text = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
        JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (code >= 400) throw new Exception(json.optString("message", "Erro de comunicacao."));
        return json;
    }

    /**
     * Streams a multipart/form-data POST: all text fields first, then each file, then the closing
     * boundary. The boundary is aurora_ plus the current milliseconds. Timeouts are 25 s to
     * connect and 30 s to read. Error handling matches requestJson.
     */
    private JSONObject multipart(String path, Map<String, String> form, Map<String, Uri> files) throws Exception {
        String boundary = "aurora_" + System.currentTimeMillis();
        URL url = new URL(API_BASE + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(25000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        // The token is always sent here; both callers run only for a signed-in user.
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
            for (String key : form.keySet()) writeField(out, boundary, key, form.get(key));
            for (String key : files.keySet()) writeFile(out, boundary, key, files.get(key));
            out.writeBytes("--" + boundary + "--\r\n");
            out.flush();
        }

        int code = conn.getResponseCode();
        String text = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
        JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (code >= 400) throw new Exception(json.optString("message", "Erro ao enviar."));
        return json;
    }

    /**
     * Writes one text part. The value is encoded as UTF-8, while headers go through writeBytes,
     * which keeps only the low byte of each char, so field names must stay ASCII.
     */
    private void writeField(DataOutputStream out, String boundary, String name, String value) throws Exception {
        out.writeBytes("--" + boundary + "\r\n");
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        out.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        out.writeBytes("\r\n");
    }

    private void writeFile(DataOutputStream out, String boundary, String name, Uri uri) throws Exception {
        out.writeBytes("--" + boundary + "\r\n");
        // Derives the file name from the part name: "[" becomes "_", "]" is dropped and "/"
        // becomes "_", so a[b]/c becomes a_b_c.jpg.
        String safeName = name.replace("[", "_").replace("]", "").replace("/", "_");
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + safeName + ".jpg\"\r\n");
        out.writeBytes("Content-Type: image/jpeg\r\n\r\n");
        // Copies the image in 8 KB chunks; a null stream from the resolver leaves the part empty
        // instead of failing.
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input != null) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
            }
        }
        out.writeBytes("\r\n");
    }

    /**
     * Reads the whole stream as UTF-8 and joins its lines without separators. A null stream gives
     * an empty string, which requestJson and multipart turn into an empty JSON object.
     */
    private String readAll(InputStream input) throws Exception {
        if (input == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();
        return sb.toString();
    }

    /**
     * Fetches a bitmap on io, following redirects. Any exception shows the logo instead, while a
     * stream that decodes to null leaves the view unchanged. A null or empty source returns at
     * once.
     */
    private void loadImage(String src, ImageView view) {
        if (src == null || src.isEmpty()) return;
        io.execute(() -> {
            try {
                URL url = new URL(src);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(12000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "AuroraCareAndroid/2.0");
                InputStream input = new BufferedInputStream(conn.getInputStream());
                Bitmap bmp = BitmapFactory.decodeStream(input);
                input.close();
                if (bmp != null) runMain(() -> view.setImageBitmap(bmp));
            } catch (Exception ignored) {
                runMain(() -> view.setImageResource(getResources().getIdentifier("raldatix_logo", "drawable", getPackageName())));
            }
        });
    }

    /**
     * Clears the token in memory and in preferences and drops dashboard, so a later network
     * failure in loadDashboard lands on the login form.
     */
    private void logout() {
        token = "";
        dashboard = null;
        prefs.edit().remove("token").apply();
        showLogin();
    }

    private void openUrl(String url) {
        try {
            // When no app handles the URL and startActivity throws, a popup is shown instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            showCenterPopup("Link", "Nao foi possivel abrir o link.", false);
        }
    }

    /**
     * A null or empty message is replaced by a default text chosen by success; exceptions without
     * a message reach here as null.
     */
    private void showCenterPopup(String title, String message, boolean success) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message == null || message.isEmpty() ? (success ? "Operacao concluida." : "Nao foi possivel concluir.") : message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Standard card: white fill, 1dp border, 18dp corners, full width with 8dp vertical margins.
     * metricCard replaces the layout params with a fixed width.
     */
    private LinearLayout card() {
        LinearLayout card = vertical();
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(stroked(Color.WHITE, Color.rgb(224, 234, 248), 1, 18));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(8), 0, dp(8));
        card.setLayoutParams(lp);
        return card;
    }

    private View emptyCard(String message) {
        LinearLayout c = card();
        c.addView(text(message, 15, muted, Typeface.BOLD));
        return c;
    }

    private LinearLayout vertical() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private LinearLayout horizontal() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Returns the inner row, which already sits inside a horizontal scroller that itself sits in a
     * vertical wrapper.
     */
    private LinearLayout horizontalScrollRow() {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = horizontal();
        row.setPadding(0, dp(4), 0, dp(4));
        scroll.addView(row);
        LinearLayout wrap = vertical();
        wrap.addView(scroll);
        return row;
    }

    /**
     * Sizes are in sp; 4dp of top and bottom padding spaces stacked lines.
     */
    private TextView text(String value, int sp, int color, int style) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(Typeface.DEFAULT, style);
        t.setPadding(0, dp(4), 0, dp(4));
        return t;
    }

    private TextView label(String value) {
        return text(value, 13, muted, Typeface.BOLD);
    }

    /**
     * A hint containing descricao, in any case, makes a multi-line field (for example Descricao do
     * problema); every other hint gives a single-line field. Password inputs mask their text.
     */
    private EditText input(String hint, boolean password) {
        EditText e = new EditText(this);
        e.setHint(hint);
        boolean multiLine = hint.toLowerCase(Locale.ROOT).contains("descricao");
        e.setSingleLine(!multiLine);
        e.setTextColor(ink);
        e.setHintTextColor(muted);
        e.setInputType(password ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                : android.text.InputType.TYPE_CLASS_TEXT | (multiLine ? android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        e.setPadding(dp(12), dp(8), dp(12), dp(8));
        e.setBackground(stroked(Color.WHITE, Color.rgb(207, 222, 242), 1, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(6), 0, dp(6));
        e.setLayoutParams(lp);
        return e;
    }

    /**
     * Registers the widget under key in fields so that val, saveSignupDraft and restoreSignupDraft
     * can find it.
     */
    private void addField(LinearLayout parent, String key, String hint, boolean password) {
        EditText e = input(hint, password);
        fields.put(key, e);
        parent.addView(e);
    }

    /**
     * CPF/CNPJ field with live formatting: each change is stripped to digits, cut at 14, formatted
     * and written back with the cursor at the end, then the password fields are synced. The status
     * line stays neutral until there are 11 or 14 digits, then reports valid or invalid by check
     * digits; typing 12 digits, for example, shows the CNPJ layout and stays neutral.
     */
    private void addDocumentField(LinearLayout parent) {
        EditText doc = input("CPF ou CNPJ", false);
        doc.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        fields.put("cpf_cnpj", doc);
        TextView status = text("Digite um CPF ou CNPJ valido.", 12, muted, Typeface.BOLD);
        doc.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Guards against re-entry while the formatted text is written back
                if (changingDocument) return;
                String clean = digits(s.toString());
                if (clean.length() > 14) clean = clean.substring(0, 14);
                String formatted = formatCpfCnpj(clean);
                changingDocument = true;
                doc.setText(formatted);
                doc.setSelection(formatted.length());
                changingDocument = false;
                syncDocumentPassword();
                if (clean.length() != 11 && clean.length() != 14) {
                    status.setText("Digite um CPF ou CNPJ valido.");
                    status.setTextColor(muted);
                } else {
                    boolean valid = isValidCpfCnpj(clean);
                    status.setText(valid ? "Documento valido." : "Documento invalido.");
                    status.setTextColor(valid ? green : red);
                }
            }
        });
        parent.addView(doc);
        parent.addView(status);
    }

    /**
     * Password-type field the user cannot focus; only syncDocumentPassword sets its text.
     */
    private void addLockedPasswordField(LinearLayout parent, String key, String hint) {
        EditText e = input(hint, true);
        e.setFocusable(false);
        e.setCursorVisible(false);
        e.setTextColor(ink);
        e.setHintTextColor(muted);
        e.setBackground(stroked(Color.rgb(245, 248, 252), Color.rgb(207, 222, 242), 1, 12));
        fields.put(key, e);
        parent.addView(e);
    }

    /**
     * Starts a lookup when the text holds exactly 8 digits, ignoring punctuation, unless that CEP
     * was the last one looked up.
     */
    private void addCepField(LinearLayout parent) {
        EditText cep = input("CEP", false);
        cep.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        fields.put("cep", cep);
        cep.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String clean = digits(s.toString());
                if (clean.length() == 8 && !clean.equals(lastCepLookup)) lookupCep(clean);
            }
        });
        parent.addView(cep);
    }

    /**
     * Builds equipment block index, with text fields under equip_<index>_* and spinners for
     * category and type. The photo buttons start with the climate labels; the category listener
     * relabels them when the category changes, and restoreSignupDraft runs the same update for
     * restored selections.
     */
    private void addSignupEquipment(LinearLayout parent, int index) {
        LinearLayout box = vertical();
        box.setPadding(dp(12), dp(12), dp(12), dp(12));
        box.setBackground(stroked(Color.rgb(248, 251, 255), Color.rgb(214, 228, 247), 1, 16));
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boxParams.setMargins(0, dp(10), 0, dp(8));
        box.setLayoutParams(boxParams);
        box.addView(text("Equipamento " + index, 17, ink, Typeface.BOLD));

        addField(box, eqKey(index, "marca"), "Marca do equipamento", false);
        addField(box, eqKey(index, "modelo"), "Modelo", false);

        box.addView(label("Categoria"));
        Spinner category = choiceSpinner(new String[]{"Climatização", "Refrigeração"});
        spinners.put(eqKey(index, "categoria"), category);
        box.addView(category);

        box.addView(label("Tipo do equipamento"));
        Spinner type = choiceSpinner(new String[]{"Ar condicionado", "Geladeira", "Freezer", "Bebedouro", "Balcão refrigerado", "Ilha", "Freezer expositor", "Freezer vertical", "Frigobar", "Cervejeiro", "Outro"});
        spinners.put(eqKey(index, "tipo"), type);
        box.addView(type);

        addField(box, eqKey(index, "serie"), "Numero de serie", false);
        addField(box, eqKey(index, "ambiente"), "Ambiente", false);
        addField(box, eqKey(index, "local"), "Local de instalacao", false);

        String[] labels = photoLabels("Climatização");
        for (int i = 0; i < PHOTO_FIELDS.length; i++) box.addView(photoButton(photoKey(index, PHOTO_FIELDS[i]), labels[i]));
        category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
                updateEquipmentPhotoLabels(index);
            }
            @Override public void onNothingSelected(AdapterView<?> parentView) {}
        });
        parent.addView(box);
    }

    private Spinner choiceSpinner(String[] items) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * Orange, full-width, 52dp button with up to two lines; secondaryButton and actionButton start
     * from it and change only the background or layout.
     */
    private Button primaryButton(String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(14f);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setSingleLine(false);
        b.setMaxLines(2);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(10), 0, dp(10), 0);
        b.setBackground(rounded(orange, 14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        lp.setMargins(0, dp(8), 0, dp(4));
        b.setLayoutParams(lp);
        return b;
    }

    private Button secondaryButton(String label) {
        Button b = primaryButton(label);
        b.setBackground(rounded(blue, 14));
        return b;
    }

    private Button smallButton(String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(11f);
        b.setSingleLine(false);
        b.setMaxLines(2);
        b.setGravity(Gravity.CENTER);
        b.setBackground(rounded(blue, 12));
        return b;
    }

    private Button plainButton(String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(blue);
        b.setBackgroundColor(Color.TRANSPARENT);
        return b;
    }

    /**
     * Equal-weight shortcut that switches tabs through selectScreen, so signup drafts are saved
     * just as with the nav.
     */
    private Button actionButton(String label, String target) {
        Button b = secondaryButton(label);
        b.setOnClickListener(v -> selectScreen(target));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(52), 1);
        lp.setMargins(dp(3), dp(6), dp(3), 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * A slot that already has a photo shows green with Foto adicionada, so rebuilt forms keep
     * showing captured photos. The button is registered so onActivityResult and the label updates
     * can reach it.
     */
    private Button photoButton(String key, String label) {
        Button b = secondaryButton(signupPhotos.containsKey(key) ? "Foto adicionada" : label);
        if (signupPhotos.containsKey(key)) b.setBackground(rounded(green, 14));
        b.setOnClickListener(v -> startCamera(key));
        photoButtons.put(key, b);
        return b;
    }

    /**
     * Each hint starts its own endless 12dp nudge animation.
     */
    private TextView swipeLeftHint() {
        TextView hint = text("deslize para a esquerda  <<", 11, muted, Typeface.BOLD);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(2), 0, 0);
        hint.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(22)));
        ObjectAnimator nudge = ObjectAnimator.ofFloat(hint, "translationX", 0f, -dp(12), 0f);
        nudge.setDuration(1200);
        nudge.setRepeatCount(ObjectAnimator.INFINITE);
        nudge.start();
        return hint;
    }

    /**
     * Copies every live field and every non-null spinner selection into the drafts; all callers
     * run it while the signup screen is shown.
     */
    private void saveSignupDraft() {
        for (Map.Entry<String, EditText> entry : fields.entrySet()) signupDraft.put(entry.getKey(), entry.getValue().getText().toString());
        for (Map.Entry<String, Spinner> entry : spinners.entrySet()) {
            if (entry.getValue().getSelectedItem() != null) spinnerDraft.put(entry.getKey(), entry.getValue().getSelectedItem().toString());
        }
    }

    /**
     * Writes the drafts into matching widgets and skips entries without a widget, such as removed
     * blocks. Spinners are matched by item text, so a stored value missing from the list keeps the
     * default. Setting text fires the field watchers: the document is reformatted, and a restored
     * CEP equal to lastCepLookup starts no new lookup.
     */
    private void restoreSignupDraft() {
        for (Map.Entry<String, String> entry : signupDraft.entrySet()) {
            EditText field = fields.get(entry.getKey());
            if (field != null) field.setText(entry.getValue());
        }
        for (Map.Entry<String, String> entry : spinnerDraft.entrySet()) {
            Spinner spinner = spinners.get(entry.getKey());
            if (spinner == null) continue;
            for (int i = 0; i < spinner.getCount(); i++) {
                Object item = spinner.getItemAtPosition(i);
                if (item != null && item.toString().equals(entry.getValue())) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }
        for (int i = 1; i <= signupEquipmentCount; i++) updateEquipmentPhotoLabels(i);
    }

    private void clearEquipmentDraft(int index) {
        // Removes the text drafts of five fields, both spinner drafts and all four photos of block
        // index.
        for (String field : new String[]{"marca", "modelo", "serie", "ambiente", "local"}) signupDraft.remove(eqKey(index, field));
        spinnerDraft.remove(eqKey(index, "categoria"));
        spinnerDraft.remove(eqKey(index, "tipo"));
        for (String field : PHOTO_FIELDS) signupPhotos.remove(photoKey(index, field));
    }

    /**
     * Relabels block index's photo buttons for its current category and leaves buttons of captured
     * slots showing Foto adicionada.
     */
    private void updateEquipmentPhotoLabels(int index) {
        String[] labels = photoLabels(spinVal(eqKey(index, "categoria")));
        for (int i = 0; i < PHOTO_FIELDS.length; i++) {
            String key = photoKey(index, PHOTO_FIELDS[i]);
            Button button = photoButtons.get(key);
            if (button != null && !signupPhotos.containsKey(key)) button.setText(labels[i]);
        }
    }

    /**
     * Any category whose lowercase text contains refriger, such as Refrigeração, gets the
     * refrigeration labels; everything else, null included, gets the climate labels.
     */
    private String[] photoLabels(String category) {
        String c = category == null ? "" : category.toLowerCase(Locale.ROOT);
        return c.contains("refriger") ? REFRIGERATION_PHOTO_LABELS : CLIMATE_PHOTO_LABELS;
    }

    /**
     * For example, eqKey(2, "marca") is equip_2_marca and photoKey(2, "foto_ambiente") is
     * eq_2_foto_ambiente.
     */
    private String eqKey(int index, String field) { return "equip_" + index + "_" + field; }
    private String photoKey(int index, String field) { return "eq_" + index + "_" + field; }
    /**
     * Prefers the live spinner's selection, then the saved draft, then an empty string.
     */
    private String spinVal(String key) {
        Spinner spinner = spinners.get(key);
        if (spinner != null && spinner.getSelectedItem() != null) return spinner.getSelectedItem().toString();
        return spinnerDraft.get(key) == null ? "" : spinnerDraft.get(key);
    }

    // The signup password fields always mirror the document digits
    private void syncDocumentPassword() {
        // On screens without the password fields the lookups return null and nothing is written.
        String clean = digits(val("cpf_cnpj"));
        EditText senha = fields.get("senha");
        EditText confirmar = fields.get("senha_confirmar");
        if (senha != null) senha.setText(clean);
        if (confirmar != null) confirmar.setText(clean);
    }

    /**
     * Records the CEP before the request, then fills street, district, city and state on success;
     * setField skips empty values. An erro flag in the reply, or any other failure, shows a popup.
     */
    private void lookupCep(String cep) {
        lastCepLookup = cep;
        io.execute(() -> {
            try {
                JSONObject data = externalJson(CEP_BASE + cep + "/json/");
                if (data.optBoolean("erro", false)) throw new Exception("CEP nao encontrado.");
                runMain(() -> {
                    setField("logradouro", data.optString("logradouro", ""));
                    setField("bairro", data.optString("bairro", ""));
                    setField("cidade", data.optString("localidade", ""));
                    setField("estado", data.optString("uf", ""));
                });
            } catch (Exception error) {
                runMain(() -> showCenterPopup("CEP", error.getMessage(), false));
            }
        });
    }

    /**
     * Like requestJson but takes a full external URL and sends no token. A missing stream throws,
     * and the body is parsed even on error statuses so its message can be used.
     */
    private JSONObject externalJson(String urlText) throws Exception {
        URL url = new URL(urlText);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(12000);
        conn.setRequestProperty("Accept", "application/json");
        int code = conn.getResponseCode();
        InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (stream == null) throw new Exception("Erro de comunicacao.");
        JSONObject json = new JSONObject(readAll(stream));
        conn.disconnect();
        if (code >= 400) throw new Exception(json.optString("message", "Erro de comunicacao."));
        return json;
    }

    /**
     * Ignores null or empty values, so a partial lookup result does not erase typed text. The
     * value also goes into signupDraft so it survives the next rebuild.
     */
    private void setField(String key, String value) {
        if (value == null || value.isEmpty()) return;
        EditText field = fields.get(key);
        if (field != null) field.setText(value);
        signupDraft.put(key, value);
    }

    private View metricCard(String title, String value, String helper) {
        LinearLayout c = card();
        c.setLayoutParams(new LinearLayout.LayoutParams(dp(148), ViewGroup.LayoutParams.WRAP_CONTENT));
        c.addView(text(value, 26, navy, Typeface.BOLD));
        c.addView(text(title, 14, ink, Typeface.BOLD));
        c.addView(text(helper, 12, muted, Typeface.NORMAL));
        return c;
    }

    /**
     * Label and value share the row in equal halves; a null or empty value shows as "-".
     */
    private View infoLine(String left, String right) {
        LinearLayout row = horizontal();
        row.setPadding(0, dp(7), 0, dp(7));
        TextView l = text(left, 13, muted, Typeface.BOLD);
        TextView r = text(right == null || right.isEmpty() ? "-" : right, 13, ink, Typeface.BOLD);
        r.setGravity(Gravity.RIGHT);
        row.addView(l, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(r, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * Invisible 1px-wide view of h dp, used only as a vertical gap.
     */
    private void addSpacer(LinearLayout parent, int h) {
        View v = new View(this);
        parent.addView(v, new LinearLayout.LayoutParams(1, dp(h)));
    }

    /**
     * Reads the live field, or returns an empty string when the key has no widget on the current
     * screen.
     */
    private String val(String key) {
        EditText e = fields.get(key);
        return e == null ? "" : e.getText().toString();
    }

    /**
     * Removes every non-digit, so 123.456.789-01 becomes 12345678901; null gives an empty string.
     */
    private String digits(String value) { return value == null ? "" : value.replaceAll("\\D+", ""); }

    /**
     * Up to 11 digits use the CPF pattern and more use the CNPJ pattern, partial input included:
     * 12345678901 becomes 123.456.789-01, 1234 becomes 123.4, and 12345678000195 becomes
     * 12.345.678/0001-95.
     */
    private String formatCpfCnpj(String clean) {
        if (clean.length() <= 11) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < clean.length(); i++) {
                if (i == 3 || i == 6) out.append('.');
                if (i == 9) out.append('-');
                out.append(clean.charAt(i));
            }
            return out.toString();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < clean.length(); i++) {
            if (i == 2 || i == 5) out.append('.');
            if (i == 8) out.append('/');
            if (i == 12) out.append('-');
            out.append(clean.charAt(i));
        }
        return out.toString();
    }

    /**
     * Only 11 or 14 digits can be valid; any other length is refused.
     */
    private boolean isValidCpfCnpj(String clean) {
        if (clean.length() == 11) return isValidCpf(clean);
        if (clean.length() == 14) return isValidCnpj(clean);
        return false;
    }

    /**
     * Computes both CPF check digits from weighted sums and compares them with positions 9 and 10.
     * Example: first nine digits 111444777 give 1*10+1*9+…+7*2 = 162, and 162 % 11 = 8, so the
     * first check digit is 11 - 8 = 3; results of 10 or 11 become 0. Repeated digits are refused
     * first because the arithmetic alone accepts them, for example 11111111111.
     */
    private boolean isValidCpf(String cpf) {
        if (repeatedDigits(cpf)) return false;
        int sum = 0;
        for (int i = 0; i < 9; i++) sum += Character.getNumericValue(cpf.charAt(i)) * (10 - i);
        int d1 = 11 - (sum % 11);
        d1 = d1 >= 10 ? 0 : d1;
        sum = 0;
        for (int i = 0; i < 10; i++) sum += Character.getNumericValue(cpf.charAt(i)) * (11 - i);
        int d2 = 11 - (sum % 11);
        d2 = d2 >= 10 ? 0 : d2;
        return d1 == Character.getNumericValue(cpf.charAt(9)) && d2 == Character.getNumericValue(cpf.charAt(10));
    }

    /**
     * Same scheme with the CNPJ weight tables: w1 for the first 12 digits, w2 for the first 13. A
     * remainder below 2 gives 0, otherwise 11 minus the remainder, so remainder 7 gives 4.
     */
    private boolean isValidCnpj(String cnpj) {
        if (repeatedDigits(cnpj)) return false;
        int[] w1 = {5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
        int[] w2 = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += Character.getNumericValue(cnpj.charAt(i)) * w1[i];
        int d1 = sum % 11 < 2 ? 0 : 11 - (sum % 11);
        sum = 0;
        for (int i = 0; i < 13; i++) sum += Character.getNumericValue(cnpj.charAt(i)) * w2[i];
        int d2 = sum % 11 < 2 ? 0 : 11 - (sum % 11);
        return d1 == Character.getNumericValue(cnpj.charAt(12)) && d2 == Character.getNumericValue(cnpj.charAt(13));
    }

    /**
     * Treats an empty or null value as repeated so it is refused; otherwise true only when every
     * char equals the first.
     */
    private boolean repeatedDigits(String value) {
        if (value == null || value.isEmpty()) return true;
        char first = value.charAt(0);
        for (int i = 1; i < value.length(); i++) if (value.charAt(i) != first) return false;
        return true;
    }

    /**
     * A null parent, or a missing or non-object value, gives a fresh empty object, so callers can
     * chain optString without null checks.
     */
    private JSONObject obj(JSONObject parent, String key) {
        if (parent == null) return new JSONObject();
        JSONObject o = parent.optJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    private JSONArray arr(JSONObject parent, String key) {
        if (parent == null) return new JSONArray();
        JSONArray a = parent.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    /**
     * Returns fallback when the array is missing or empty.
     */
    private JSONArray arr(JSONObject parent, String key, JSONArray fallback) {
        JSONArray a = arr(parent, key);
        return a.length() == 0 ? fallback : a;
    }

    private JSONObject objAt(JSONArray array, int index) {
        JSONObject o = array.optJSONObject(index);
        return o == null ? new JSONObject() : o;
    }

    private String customerName() {
        return obj(dashboard, "cliente").optString("nome", "Cliente Aurora");
    }

    private String screenTitle() {
        if ("equipamentos".equals(screen)) return "Equipamentos";
        if ("chamado".equals(screen)) return "Abrir chamado";
        if ("financeiro".equals(screen)) return "Financeiro";
        if ("documentos".equals(screen)) return "Documentos";
        if ("indicacoes".equals(screen)) return "Indicacoes";
        if ("cadastro".equals(screen)) return "Cadastrar indicado";
        if ("status".equals(screen)) return "Status";
        return "Dashboard";
    }

    /**
     * Prefers equipamento_nome; otherwise joins category, type, brand and model with spaces and
     * trims the ends, so Refrigeração, Freezer and two empty values give Refrigeração Freezer. All
     * empty gives Equipamento.
     */
    private String equipmentName(JSONObject eq) {
        String name = eq.optString("equipamento_nome", "");
        if (!name.isEmpty()) return name;
        String combined = (eq.optString("categoria", "") + " " + eq.optString("tipo_equipamento", "") + " " + eq.optString("marca", "") + " " + eq.optString("modelo", "")).trim();
        return combined.isEmpty() ? "Equipamento" : combined;
    }

    /**
     * Shows the first ticket, in server order, that has a data_agendamento or agendado_para value.
     */
    private String nextVisitText() {
        JSONArray chamados = arr(dashboard, "chamados");
        for (int i = 0; i < chamados.length(); i++) {
            JSONObject c = objAt(chamados, i);
            String d = c.optString("data_agendamento", c.optString("agendado_para", ""));
            if (!d.isEmpty()) return date(d) + " - " + c.optString("equipamento_nome", "Atendimento");
        }
        return "Nenhuma visita agendada";
    }

    /**
     * Returns the first payment whose status is not pago, ignoring case; a missing status counts
     * as unpaid.
     */
    private String nextPaymentText(JSONArray payments) {
        for (int i = 0; i < payments.length(); i++) {
            JSONObject p = objAt(payments, i);
            String st = p.optString("status", "");
            if (!"pago".equalsIgnoreCase(st)) return date(p.optString("data_vencimento")) + " - " + money(p.optDouble("valor", 0));
        }
        return "Nenhuma pendencia";
    }

    /**
     * Formats in Brazilian reais, so 89.9 becomes R$ 89,90.
     */
    private String money(double value) {
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(value);
    }

    /**
     * Keeps the first ten characters, which is the date part of an ISO-style timestamp; empty
     * values and values starting with 0000 show as "-". Shorter strings pass through unchanged.
     */
    private String date(String raw) {
        if (raw == null || raw.isEmpty() || raw.startsWith("0000")) return "-";
        return raw.length() >= 10 ? raw.substring(0, 10) : raw;
    }

    /**
     * Maps known status codes to display text, ignoring case; unknown codes keep their case and
     * have underscores replaced by spaces, so em_vistoria becomes em vistoria.
     */
    private String statusLabel(String status) {
        if (status == null) return "-";
        String s = status.toLowerCase(Locale.ROOT);
        if ("ativa".equals(s) || "ativo".equals(s)) return "Ativo";
        if ("pendente_analise".equals(s)) return "Pendente de analise";
        if ("em_analise".equals(s)) return "Em analise";
        if ("correcao_solicitada".equals(s)) return "Correcao solicitada";
        if ("aguardando_pagamento".equals(s)) return "Aguardando pagamento";
        if ("bloqueado".equals(s)) return "Bloqueado";
        if ("pago".equals(s)) return "Pago";
        if ("atrasado".equals(s)) return "Atrasado";
        if ("aberto".equals(s)) return "Aberto";
        if ("agendado".equals(s)) return "Agendado";
        if ("concluido".equals(s)) return "Concluido";
        return status.replace("_", " ");
    }

    private String statusMessage(String status) {
        // Codes are compared ignoring case; anything unmatched, null included, gets the general
        // text.
        String s = status == null ? "" : status.toLowerCase(Locale.ROOT);
        if ("pendente_analise".equals(s)) return "Sua solicitacao foi recebida e aguarda conferencia inicial.";
        if ("em_analise".equals(s)) return "A equipe Aurora esta conferindo cadastro, equipamentos e fotos.";
        if ("correcao_solicitada".equals(s)) return "Existe uma correcao solicitada para continuar a analise.";
        if ("aprovada".equals(s)) return "A vistoria foi aprovada e o pagamento sera liberado.";
        if ("aguardando_pagamento".equals(s)) return "Aguardando confirmacao do pagamento para ativacao.";
        if ("ativo".equals(s) || "ativa".equals(s)) return "Sua assinatura esta ativa.";
        if ("bloqueado".equals(s)) return "Seu acesso esta bloqueado por pendencia.";
        return "Acompanhe aqui a etapa atual da sua assinatura.";
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(22) is 22*2.75+0.5 = 61.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * The radius is in dp; 999 gives fully rounded ends on the thin loading bar.
     */
    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private GradientDrawable stroked(int fill, int stroke, int strokeDp, int radiusDp) {
        GradientDrawable drawable = rounded(fill, radiusDp);
        drawable.setStroke(dp(strokeDp), stroke);
        return drawable;
    }

    /**
     * Posts to the main looper; view updates from io tasks go through here.
     */
    private void runMain(Runnable r) {
        main.post(r);
    }

    @Override
    public void onBackPressed() {
        // When signed in and away from the home tab, back returns to home; otherwise the default
        // back behaviour runs.
        if (!"dashboard".equals(screen) && token != null && !token.isEmpty()) {
            screen = "dashboard";
            showApp();
        } else {
            super.onBackPressed();
        }
    }
}
