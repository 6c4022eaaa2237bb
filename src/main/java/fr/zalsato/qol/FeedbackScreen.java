/*
 * Shows a screen where the player picks a feedback type, writes a message and posts it as a
 * URL-encoded HTTP form, then goes back to the parent screen on success. init lays out the type
 * buttons, a multi-line message box and three action buttons; choosing a type rebuilds the widgets
 * and keeps the typed text. send checks the length and a one-minute cooldown, sends the request
 * asynchronously and hands the result back to the client thread. That result sets the status line
 * drawn by extractRenderState.
 */
package fr.zalsato.qol;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/** Envoi d'un avis depuis le jeu, via le formulaire du site (propriété système {@code zalsato_qol.feedback} pour une autre adresse). */
public class FeedbackScreen extends Screen {

    /**
     * Both arrays are indexed by feedbackType: FEEDBACK_TYPES gives the value posted in the form,
     * and TYPE_LABELS gives the button text at the same index.
     */
    private static final String[] FEEDBACK_TYPES = {"Bug", "Idée", "Avis"};
    private static final String[] TYPE_LABELS = {"🐞 Un bug", "💡 Une idée", "💬 Un avis"};

    /** Limite à un envoi par minute (par session). */
    private static long lastSentTime = 0;

    private final Screen parent;
    private int feedbackType = 0;
    private MultiLineEditBox messageBox;
    private Button sendButton;
    private String statusMessage = "";
    private int statusColor = 0xFFB0B0B0;
    /**
     * True while a request is in flight, so a second send is ignored until the reply has been
     * handled on the client thread.
     */
    private boolean sending;

    public FeedbackScreen(Screen parent) {
        this(parent, 0);
    }

    public FeedbackScreen(Screen parent, int defaultType) {
        super(Component.literal("Donner mon avis"));
        this.parent = parent;
        // Clamped to the three valid indexes, so 5 becomes 2 and -1 becomes 0.
        this.feedbackType = Math.clamp(defaultType, 0, 2);
    }

    @Override
    public void init() {
        // The panel is at most 360 by 130 and shrinks on small windows, keeping 20 px on each side
        // and 140 px vertically for the header and buttons.
        int panelW = Math.min(360, width - 40);
        int panelH = Math.min(130, height - 140);
        int left = (width - panelW) / 2;
        int top = 64;

        // ── Choix du type (3 boutons) ──
        int typeWidth = (panelW - 8) / 3;
        // With panelW 360, each button is (360 - 8) / 3 = 117 px wide with 4 px gaps, 359 px in
        // all. The button of the selected type is disabled to mark it.
        for (int i = 0; i < 3; ++i) {
            final int index = i;
            Button b = Button.builder(Component.literal(TYPE_LABELS[i]), btn -> {
                feedbackType = index;
                rebuildWidgets();
            }).bounds(left + i * (typeWidth + 4), 40, typeWidth, 18).build();
            b.active = feedbackType != i;
            addRenderableWidget(b);
        }

        // ── Zone de message ──
        String previous = messageBox != null ? messageBox.getValue() : "";
        // The old box is read before it is replaced, so text typed before a type change survives
        // the rebuild; on the first init there is no box and the text starts empty.
        messageBox = MultiLineEditBox.builder()
                .setX(left).setY(top)
                .setPlaceholder(Component.literal(feedbackType == 0
                        ? "Ce que tu faisais, ce qui s'est passé, ce que tu attendais…"
                        : "Ton message…").withStyle(ChatFormatting.DARK_GRAY))
                .build(font, panelW, panelH, Component.literal("Message"));
        messageBox.setCharacterLimit(2000);
        messageBox.setValue(previous);
        addRenderableWidget(messageBox);
        setInitialFocus(messageBox);

        // ── Actions ──
        sendButton = Button.builder(Component.literal("Envoyer").withStyle(ChatFormatting.GREEN), b -> send())
                .bounds(width / 2 - 154, top + panelH + 22, 100, 20).build();
        addRenderableWidget(sendButton);

        addRenderableWidget(Button.builder(Component.literal("Sur le site…"),
                b -> Util.getPlatform().openUri("https://qol-feedback.example/retours"))
                .bounds(width / 2 - 50, top + panelH + 22, 100, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Fermer"), b -> onClose())
                .bounds(width / 2 + 54, top + panelH + 22, 100, 20).build());
    }

    private void send() {
        // Ignores repeated clicks while a request is pending.
        if (sending) return;
        String message = messageBox.getValue().strip();
        // Length is counted after strip, so padding with spaces cannot reach the 10-character
        // minimum.
        if (message.length() < 10) {
            setStatus("Écris un peu plus (10 caractères au moins).", 0xFFFF7070);
            return;
        }
        // The cooldown uses the static time of the last successful send, so it holds across
        // reopened screens for the session; failed sends do not start it.
        if (System.currentTimeMillis() - lastSentTime < 60_000) {
            setStatus("Attends une minute avant d'envoyer un autre message.", 0xFFFF7070);
            return;
        }

        sending = true;
        sendButton.active = false;
        setStatus("Envoi…", 0xFFB0B0B0);

        Minecraft mc = Minecraft.getInstance();
        // LinkedHashMap keeps the fields in insertion order in the encoded body.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("form-name", "retours");
        form.put("type", FEEDBACK_TYPES[feedbackType]);
        form.put("pseudo", mc.getUser().getName());
        form.put("version", ModInfo.getCurrentVersion() + " (jeu)");
        form.put("message", message + "\n\n— Envoyé depuis le jeu · Minecraft " + SharedConstants.getCurrentVersion().name());
        // Each key and value is URL-encoded in UTF-8 and the pairs are joined with "&", matching
        // the declared Content-Type.
        String body = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));

        // The system property, when set, replaces the default endpoint.
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("zalsato_qol.feedback", "https://qol-feedback.example/merci.html")))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("User-Agent", "ZalsatoQoL/" + ModInfo.getCurrentVersion())
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        // sendAsync keeps network work off the client thread, and only the status code matters, so
        // the body is discarded. The completion runs on an HTTP thread, so all UI changes go
        // through mc.execute.
        HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()
                .sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, error) -> mc.execute(() -> {
                    sending = false;
                    // Any status below 400, after redirects are followed, counts as success. The
                    // response is null on error, which is why error is checked first.
                    if (error == null && response.statusCode() < 400) {
                        lastSentTime = System.currentTimeMillis();
                        messageBox.setValue("");
                        sendButton.active = true;
                        ModuleRegistry.sendMessage(Component.literal("✔ Merci ! Ton message est bien parti.")
                                .withStyle(ChatFormatting.GREEN));
                        onClose();
                    } else {
                        sendButton.active = true;
                        setStatus("Envoi impossible ("
                                + (error != null ? "pas de connexion" : "erreur " + response.statusCode())
                                + "). Essaie « Sur le site… ».", 0xFFFF7070);
                    }
                }));
    }

    private void setStatus(String message, int color) {
        statusMessage = message;
        statusColor = color;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, Component.literal("Donner mon avis")
                        .withStyle(ChatFormatting.BOLD), width / 2, 12, Palette.accentColor());
        graphics.centeredText(font, Component.literal(
                "Ton message arrive directement chez NightOwl, avec ton pseudo et ta version du mod.")
                .withStyle(ChatFormatting.GRAY), width / 2, 24, 0xFFFFFFFF);

        // Computed the same way as in init, so the status sits 8 px under the message box and
        // above the buttons at +22.
        int panelH = Math.min(130, height - 140);
        if (!statusMessage.isEmpty()) {
            graphics.centeredText(font, Component.literal(statusMessage), width / 2, 64 + panelH + 8, statusColor);
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
