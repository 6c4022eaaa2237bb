/*
 * Base screen for the mod's hub. It keeps the hub's navigation and per-feature state, most of it
 * in static fields so it outlives any one screen instance, and supplies the shared drawing pieces
 * each frame is built from. Drawing and input meet through ClickArea records: rows, cards, buttons
 * and setting controls register a hit box with its action into clickAreas, favoriteClickAreas or
 * rowClickAreas as they are drawn. The sidebar picks a Section, the card list picks a module
 * through selectedCardKey, and the detail pane draws that module's settings. Setting edits go
 * through commitNumberEdit, dragSliderTo or the setting's own setter, and saveAll persists them.
 * Confirmation prompts take two steps: setConfirm stores a message and an action, and
 * drawConfirmDialog swaps every hit box for its own two buttons.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.features.IdleMine;
import fr.zalsato.qol.features.Tcg;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public abstract class HubBase extends Screen {
    /**
     * Static, so the chosen section is still selected when a new hub screen is built. Only
     * selectSection and the sidebar row actions change it here.
     */
    public static Section currentSection=Section.MODULES;

    /**
     * Null means the favourites view. In filteredCards, a null category with an empty search keeps
     * only favourite modules; a non-null category keeps only that category.
     */
    public static Module.Category selectedCategory=null;
    /**
     * Id of the module whose details are shown. drawDetailContent looks the module up by this key,
     * which is why drawDetailPanel swaps it in temporarily.
     */
    public static String selectedCardKey=null;
    /**
     * Set to true by a card click only while compact is true. The "← Retour" button and the
     * sidebar's module rows set it back to false.
     */
    public static boolean detailOpen=false;
    public boolean compact;
    public static int selectionIndex=0;
    /**
     * Hit boxes registered while drawing, each carrying the action to run. drawConfirmDialog
     * empties this list and the two below it. drawDetailPanel drops every entry from a given index
     * onward, so the overlay covers whatever was registered after that point.
     */
    public final List<ClickArea> clickAreas  = new ArrayList<>();
    /**
     * Whole-card hit boxes whose action toggles the module's favourite state. The card tooltips
     * tie this to a right click on the card.
     */
    public final List<ClickArea> favoriteClickAreas = new ArrayList<>();
    /**
     * Hit boxes for setting controls in the detail body. drawSetting adds them only for rows that
     * overlap the clip band while the pointer is inside that band.
     */
    public final List<ClickArea> rowClickAreas   = new ArrayList<>();

    public EditBox searchBox;
    /**
     * Scroll offsets in pixels. renderCardList and drawDetailContent recompute the matching
     * maximums on every draw and clamp these offsets to them.
     */
    public int listScroll, detailScroll;
    public static String sidePanelKey=null;
    public int maxListScroll, maxDetailScroll;
    /**
     * Non-null while a slider is being dragged. It holds the track position and width captured
     * when the track was clicked, which dragSliderTo needs to map a mouse X to a value.
     */
    public SliderDrag sliderDrag;

    public long startTime;
    public boolean closeRequested;

    public long lastFrameTime;
    public long lastPressTime;
    public int hoverTicks;
    /**
     * Range setting currently being typed into, with the typed characters in numberInput.
     * drawSetting matches it by label, and commitNumberEdit applies the typed value and clears
     * both fields.
     */
    public Module.RangeSetting pendingNumberEdit;
    public String numberInput="";
    /**
     * Text of the pending confirmation prompt. The dialog's Cancel button clears only this field;
     * Confirm clears both fields before running the action.
     */
    public String confirmMessage;
    public Runnable confirmAction;
    public int panelX, panelY, panelWidth, panelHeight;
    public int sidebarWidth;
    public int preferredDetailWidth;
    public int contentX, contentWidth;
    public int headerHeight=28;
    public int tickCount =0;
    public boolean wasOpened;
    public long lastOpenedAt;

    /**
     * Per-key animation progress from 0 (off) to 1 (on) and the time each key was last drawn. Both
     * are static, so a toggle keeps its animated position across frames and across screens.
     */
    public static final Map<String,Float> toggleAnimations=new HashMap<>();
    public static final Map<String,Long> toggleTimes=new HashMap<>();

    /**
     * Used both as the header label of the module block and as its key in the saved collapsed
     * list.
     */
    public static final String modulesKey ="MODULES";
    /**
     * Each row is {header name, Section[]}. renderSidebar and renderCompactSidebar cast the two
     * cells, and the name also serves as the header's collapse key. The five groups hold 2, 6, 3,
     * 4 and 2 sections, 17 in all.
     */
    public static final Object[][] sectionGroups = {
        {"CLASSEMENTS",new Section[]{Section.STATS,Section.GUILD}},
        {"INFOS",new Section[]{Section.NEWS,Section.VOTE,Section.WIKI,Section.COMMANDS,Section.KEYS,Section.SESSIONS}},
        {"JEUX",new Section[]{Section.IDLE,Section.TCG,Section.RPG}},
        {"OUTILS",new Section[]{Section.PACKS,Section.MUSIC,Section.PROGRESS,Section.FIND}},
        {"RÉGLAGES",new Section[]{Section.SETTINGS,Section.FEEDBACK}}
    };
    /**
     * Replaced on every full sidebar draw by a value from 12 to 20 that fits the visible rows into
     * the sidebar height. drawIconRow and drawItemRow read it.
     */
    public int rowHeight=20;
    /**
     * Position and width of the last detail pane drawn, recorded by drawDetailContent.
     */
    public int detailX;
    public int detailWidth;

    // Idle game tab indices, matching idleTabNames
    public static final int TAB_MINE=0;
    public static final int TAB_SHOP=1;
    public static final int TAB_QUESTS=2;
    public static final int TAB_PETS=3;
    public static final int TAB_CHALLENGES=4;
    public static final int TAB_WORKSHOP=5;
    public static final int TAB_CONSTELLATION=6;
    public static final int TAB_SINGULARITY=7;
    public static final int TAB_MUSEUM=8;
    public static final int TAB_ACHIEVEMENTS=9;
    public static final int TAB_STYLE=10;
    public static final int TAB_STATS=11;
    public static final int TAB_LEADERBOARD=12;
    public static final int TAB_HELP=13;
    public static final int TAB_HALLOWEEN=14;
    public static final int TAB_ANCIENTS=15;
    public static final int TAB_RELICS=16;
    public static final int TAB_EXPEDITIONS=17;
    public static final int TAB_LAB=18;
    public static final int TAB_SEASON_PASS=19;
    public static final int TAB_GUILD_BOSS=20;
    public static final int TAB_MERCHANT=21;
    /**
     * Indexed by the TAB_ constants above. idleTabIcons runs in parallel, and both arrays hold 22
     * entries, for indices 0 to 21.
     */
    public static final String[] idleTabNames={"Mine","Boutique","Quêtes","Familiers","Défis","Atelier",
        "Constellation","Singularité","Musée","Succès","Style","Stats","Classement","Aide",
        "Halloween","Anciens","Reliques","Expéditions","Laboratoire","Passe de saison","Boss de guilde",
        "Marchand"};
    public static final String[] idleTabIcons={"ic_mine","ic_boutique","ic_quetes","ic_familiers","ic_defis","ic_atelier",
        "ic_constellation","ic_singularite","ic_musee","ic_succes","ic_style","ic_stats","ic_classement",
        "ic_aide","ic_halloween","ic_anciens","ic_reliques","ic_expeditions","ic_laboratoire",
        "ic_passe_de_saison","ic_boss_de_guilde","ic_marchand"};
    /**
     * idleGroupNames, idleGroupIcons, idleGroupTabs, idleGroupDefaultTabs and groupGradients are
     * parallel arrays of five entries each, one per idle tab group.
     */
    public static final String[] idleGroupNames={"Mine","Progression","Aventure","Événements","Collection"};
    public static final String[] idleGroupIcons={"ic_mine","ic_progression","ic_aventure","ic_evenements","ic_collection"};
    // Tab indices shown in each idle group
    public static final int[][] idleGroupTabs={{0,1,2},{5,6,7,15,18},{3,17,16,4,20},{21,19,14},
        {8,9,10,11,12,13}};
    /**
     * Each default is a member of its group, but not always the first one listed. For example, the
     * fourth group lists 21 first, yet it opens on 19.
     */
    public static final int[] idleGroupDefaultTabs={0,5,3,19,8};
    public static int idleTab;
    public String idleMessage="";
    public String chestSprite="chest_c";
    public long chestAnimStart;
    public static int buyMultiplier=1;
    public static long idleLastSync;
    public static Object lastBossSeen;
    public static long idleLastClick;
    public static long idleLastTick;
    public static String idleToast;
    public static final float[][] minerPositions={{-0.74F,0.34F,0.92F,0.0F},{0.74F,0.36F,0.92F,1.0F},
        {-1.18F,-0.06F,0.74F,0.0F},{1.18F,-0.04F,0.74F,1.0F}};
    public static final int[] panelHeights={139,139,139,139,72,102,139,84,139,86,139,139,139,125,102};
    /**
     * One entry per miner, matching the four rows of minerPositions.
     */
    public static final float[] minerSwing=new float[4];
    /**
     * Shared static state, so particles and their random source outlive a single screen instance.
     */
    public static final List<Particle> particles=new ArrayList<>();
    public static final Random random=new Random();
    public static final int[][] groupGradients={{-8468238,-2559489},{-12972534,-6669794},{-15594972,-12702114},
        {-5711617,-2858},{-16383218,-14020032}};
    public static int idleHoverTab;
    public static String idleHoverTip;
    public static final List<Tcg.CardCopy> tcgCards=new ArrayList<>();
    public static final List<Tcg.CardCopy> tcgFilteredCards=new ArrayList<>();
    public static String tcgSet="blocs";
    public static int tcgPage;
    public static Tcg.Card tcgSelectedCard;
    public static int tcgSelectedIndex;
    public static List<Tcg.Pack> tcgPacks;
    public static boolean tcgLoading;
    public static int tcgPackCount;
    public static long tcgOpenStart;
    public static long tcgLastRefresh;
    public static long[] tcgRevealTimes;
    public static long[] tcgFlipTimes;
    public static long[] tcgShineTimes;
    public static float tcgTearStart=1.0F;
    public static float tcgTearEnd=0.0F;
    public static boolean tcgDragging;
    public static boolean tcgShowBack;
    public static long tcgLastFetch;
    public static String tcgStatus;
    public static boolean tcgSellAsAuction;
    /**
     * Two scroll positions. Each pairs by index with the same slot in tcgMaxScroll.
     */
    public static final int[] tcgScroll=new int[2];
    public static final int[] tcgMaxScroll=new int[2];
    public static int tcgHoverIndex;
    public static int tcgColumns;
    public static List<String> tcgPlayers;
    public static IntConsumer tcgPickCallback;
    /**
     * tcgGroupNames, tcgGroupTabs and tcgGroupDefaultTabs are parallel, five entries each. The
     * group lists together name each of the 15 tcgTabNames indices exactly once. "Historique"
     * appears twice in tcgTabNames, as tab 4 in the Joueurs group and tab 14 in the Marché group.
     */
    public static final String[] tcgGroupNames={"Cartes","⚔ ARÈNE","Marché","Joueurs","Progression"};
    public static final String[] tcgTabNames={"Packs","Collection","Joueurs","Échanges","Historique","Classement",
        "Pioche miracle","Duels","Quêtes","Profil","Acheter","Vendre","Mes annonces","Historique",
        "Demandes"};
    // Tab indices shown in each card game group
    public static final int[][] tcgGroupTabs={{0,6,1},{7},{10,11,14,12,13},{2,3,4},{8,5,9}};
    /**
     * Here every default is the first index listed for its group.
     */
    public static final int[] tcgGroupDefaultTabs={0,7,10,2,8};
    public static final String[] tcgFilterNames={"Toutes","Possédées","Manquantes","Doublons","Full Art",
        "Dorées","En vente au Marché"};
    public static final String[] tcgSortNames={"Numéro","Rareté","Exemplaires","Nom"};
    /**
     * tcgFilter indexes tcgFilterNames and tcgSort indexes tcgSortNames. tcgRarityFilter starts at
     * -1 rather than at a valid index.
     */
    public static int tcgFilter;
    public static int tcgRarityFilter=-1;
    public static int tcgSort;
    public static int tcgTab;
    public static String tcgHistoryMode="found";
    public static Tcg.Profile tcgProfile;
    public static List<Tcg.CardCopy> tcgDuelDeck;
    public static long tcgDuelStart;
    public static long tcgDuelEnd;
    public static int tcgDuelChoice=-1;
    public static int[] tcgDuelScores;
    public static boolean tcgDuelWaiting;
    public static final List<Tcg.CardCopy> tcgTradeOffer=new ArrayList<>();
    public static final String tcgSeasonPointsHelp="Points de saison : pack ouvert 1, carte pas encore obtenue ce mois-ci 2, duel gagné 5 (perdu 1), échange 2, pioche miracle 1, quête 5.";
    public static final String[] tcgSetIds={"base","minerai","nether","end","heavens","bestiaire","prim","doree",
        "marchand","champion","mineur","createur_or","pionnier","forge","alambic","musee","arche","tresor",
        "neige"};
    public static List<Tcg.CardCopy> tcgMiracleCards;
    public static boolean tcgMiracleSpinning;
    public static Tcg.PickResult tcgMiracleResult;
    public static long tcgMiracleStart;
    public static int tcgMiracleIndex;
    public static int tcgMiraclePick=-1;
    public static final long tcgDuelIntroMs=1400L;
    public static final long tcgDuelRoundMs=2700L;
    public static int tcgDuelFxRound;
    public static Tcg.CardCopy tcgMarketCard;
    public static Tcg.Listing tcgMarketListing;
    public static boolean tcgMarketConfirm;
    public static String tcgMarketPrice="";
    public static boolean tcgMarketFocus;
    public static int tcgMarketScroll;
    public static int tcgMarketMaxScroll;
    public static boolean tcgArenaQueued;
    public static boolean tcgArenaActive;
    public static int tcgArenaTurn;
    public static final int[] tcgArenaHp=new int[2];
    public static final int[] tcgArenaEnergy=new int[2];
    public static int tcgArenaSelected;
    public static long[] tcgArenaHitTimes;
    public static int tcgArenaRound;
    public static boolean tcgArenaWon;
    public static boolean tcgArenaOver;
    /**
     * Static cache keyed by string, shared by every hub screen for the life of the game session.
     */
    public static final Map<String,ItemStack> itemStackCache=new HashMap<>();
    public int statsScroll;
    public int statsMaxScroll;
    public String statsQuery="";
    public long statsLoadedAt;
    public static int statsHoverRow=-1;
    public static long guildLoadedAt;
    public static String guildName="";
    public static long newsLoadedAt;
    public static String findQuery="";
    public static boolean findSearching;
    public static final Set<String> expandedEntries=new HashSet<>();
    public static final int recentLimit=5;
    public int commandsScroll;
    public int commandsMaxScroll;
    public int keysScroll;
    public int keysMaxScroll;
    public static final String commandsTitle="Commandes du serveur";
    /**
     * commandCategory is an index into these names, starting at 0 ("Toutes").
     */
    public static final String[] commandCategoryNames={"Toutes","★ Favoris","Téléportation","Argent","Progression",
        "Social","Outils","Zalsato QoL"};
    public static int commandCategory;
    /**
     * Cleared whenever selectSection switches to a different section.
     */
    public static KeyMapping keyBinding;
    public static final Set<Long> expandedSessions=new HashSet<>();

    public HubBase(Component title){ super(title); }

    /**
     * Gives string keys only to the four game sections; every other section maps to null. The keys
     * are the same four strings that isGameKey accepts.
     */
    public static String sectionKey(Section section){
        return switch(section){
             case IDLE ->"idle";
             case STATS ->"stats";
             case TCG ->"tcg";
             case RPG ->"rpg";
            default ->null;
        };
    }

    /**
     * filteredCards uses this to keep modules with these ids out of the module card list.
     */
    public static boolean isGameKey(String key){
        return "idle".equals(key) || "tcg".equals(key) || "stats".equals(key) || "rpg".equals(key);
    }

    /**
     * Only raises the flag; no code here reads it.
     */
    public void requestClose(){ closeRequested=true; }

    /**
     * Applies the typed number clamped to the setting's range and saves. For a range of 1 to 64,
     * typing "120" stores 64. Empty input leaves the value unchanged. Text that Integer.parseInt
     * rejects, including numbers beyond int range, is silently dropped. Either way the edit state
     * is cleared afterwards.
     */
    public void commitNumberEdit(){
        if(pendingNumberEdit==null) return;
        if(!numberInput.isEmpty())try{
            pendingNumberEdit.set().accept(Math.clamp(Integer.parseInt(numberInput),pendingNumberEdit.min(),pendingNumberEdit.max()));
            saveAll();
        }catch(NumberFormatException e){}
        pendingNumberEdit=null;numberInput="";
    }

    /**
     * Only stores the prompt. drawConfirmDialog reads both fields, and its buttons clear them.
     */
    public void setConfirm(String message,Runnable onConfirm){
        confirmMessage=message; confirmAction=onConfirm;
    }

    /**
     * Falls back to Palette.fallback() so drawing code never has to handle a null theme.
     */
    public Palette currentTheme(){ return Palette.current !=null? Palette.current :Palette.fallback(); }

    /**
     * Re-selecting the current section returns early, so the scroll and search text survive the
     * click. A real change resets the side panel, key binding, both scrolls and the search box,
     * then calls rebuildWidgets so Screen rebuilds its widgets.
     */
    public void selectSection(Section section){
        if(currentSection==section)return;
        currentSection=section;
        sidePanelKey=null;keyBinding=null;detailScroll=0;listScroll=0;
        if(searchBox!=null)searchBox.setValue("");
        rebuildWidgets();
    }

    /**
     * A module with its own texture gets it blitted as a 16×16 image; any other module falls back
     * to the item stack from getIcon().
     */
    public static void drawCardIcon(GuiGraphicsExtractor g,Module m,int x,int y){
        if(m.iconId!=null)g.blit(RenderPipelines.GUI_TEXTURED,m.iconId,x,y,0.0F,0.0F,16,16,16,16);
        else drawItemStack(g,m.getIcon(),x,y);
    }

    /**
     * A failing item render is reported instead of thrown, so one bad stack cannot abort the rest
     * of the frame.
     */
    public static void drawItemStack(GuiGraphicsExtractor g,ItemStack stack,int x,int y){
        try{ g.item(stack,x,y); }catch(Exception e){ ErrorReporter.report("HubBase.icon",e); }
    }

    public static void drawItem(GuiGraphicsExtractor g,Item item,int x,int y){
        try{ g.item(new ItemStack(item),x,y); }catch(Exception e){ ErrorReporter.report("HubBase.icon",e); }
    }

    /**
     * Under the IDLE palette, panels at least 40×18 whose colour alpha is 192 or more get the
     * wooden nine-slice with a tinted inset. A 0xA0000000 overlay (alpha 160) therefore stays a
     * plain fill. Otherwise two overlapping fills, one inset horizontally and one vertically,
     * leave the four corner pixels unpainted.
     */
    public static void drawPanel(GuiGraphicsExtractor g,int x,int y,int w,int h,int color){
        if(Palette.current ==Palette.IDLE && w>=40 && h>=18 && (color>>>24)>=192){
            UiHelper.drawNineSlice(g,"ui_bois_sombre",x,y,w,h,64,64,14,0.30f,0xffffe8d0);
            g.fill(x+3,y+3,x+w-3,y+h-3,Palette.withAlpha(color,72));
            g.fill(x+3,y+2,x+w-3,y+3,0x30ffe0b0);
            return;
        }
        g.fill(x + 1, y, x + w - 1, y + h,color);
        g.fill(x,y + 1, x + w, y + h - 1,color);
    }

    public void drawText(GuiGraphicsExtractor g,String text,int x,int y,int color){
        g.text(font,text,x,y,color, currentTheme().textShadow);
    }

    public void drawComponent(GuiGraphicsExtractor g, Component text,int x,int y,int color){
        g.text(font,text,x,y,color, currentTheme().textShadow);
    }

    /**
     * Wraps to the given width at 10 px per line and returns the height used. Three lines return
     * 30. A maxLines of zero or less draws every line.
     */
    public int drawWrapped(GuiGraphicsExtractor g,String text,int x,int y,int width,int color,int maxLines){
        List<FormattedCharSequence> lines=font.split(FormattedText.of(text),width);
        int drawn=0;
        for(FormattedCharSequence line:lines){
            if(maxLines>0&&drawn>=maxLines)break;
            g.text(font,line,x,y+drawn*10,color, currentTheme().textShadow);
            drawn++;
        }
        return drawn*10;
    }

    /**
     * The key is built from the screen position, so animation state follows the spot on screen.
     * Two toggles drawn at the same coordinates share one animation.
     */
    public void drawToggleAt(GuiGraphicsExtractor g,int x,int y,boolean on){
        drawToggle(g,x,y,on,x+":"+y);
    }

    /**
     * Moves the stored value toward its target by at most 7 units per second of elapsed time, with
     * each frame's step capped at 0.1 s. A full swing therefore takes about 0.14 s. For example,
     * going from 0 to on with 50 ms since the last draw moves the value to 0.35. A key drawn for
     * the first time starts at its target, with no animation.
     */
    public void drawToggle(GuiGraphicsExtractor g,int x,int y,boolean on,String key){
        long now=System.currentTimeMillis();
        Long last= toggleTimes.put(key,now);
        float dt= last==null?1f:Math.min(0.1f,Math.max(0f,(now-last)/1000f));
        float target=on?1f:0f;
        Float current= toggleAnimations.get(key);
        float value=current==null? target :current+Math.signum(target-current)*Math.min(Math.abs(target-current),dt*7f);
        toggleAnimations.put(key,value);
        int w=22,h=12;
        // The track colour blends between the off and on colours by the animation value, and the
        // knob slides 10 px (22 − 12) across. The knob switches from the ruby to the emerald
        // sprite once the value passes halfway.
        int color=Palette.mix(0xffc42a2a,0xff2fae4a,value);
        drawPanel(g,x-1,y-1,w,h,color);
        g.fill(x,y,x+w-2,y+1,Palette.mix(color,0xffffffff,0.25f));
        g.fill(x,y+h-3,x+w-2,y+h-2,Palette.mix(color,0xff000000,0.30f));
        float size=12f;
        IdleMine.drawIcon(g,value>=0.5f?"k_emerald":"k_ruby",x+value*(w-size)-1f,y-2,size);
    }

    /**
     * Plays a different UI sound for on and off, at a higher pitch (1.4) for on than for off
     * (0.8). Any failure is reported rather than thrown.
     */
    public static void playToggleSound(boolean on){
        try{
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(on?SoundEvents.AMETHYST_BLOCK_CHIME:SoundEvents.STONE_BUTTON_CLICK_OFF,on?1.4f:0.8f,0.6f));
        }catch(Exception e){ ErrorReporter.report("HubBase.toggleSound",e); }
    }

    /**
     * Always draws and always registers its hit box in the target list. Passing a throwaway list,
     * as drawSetting does for rows that are not interactive, yields a button that cannot be
     * clicked. The label is cut to w − 6 px, and its text Y is (h − 8) / 2, so a 16 px button
     * places text 4 px down.
     */
    public void drawButton(GuiGraphicsExtractor g, int x, int y, int w, int h, String label, boolean hover, boolean primary, Runnable action, List<ClickArea> target){
        if(Palette.current ==Palette.IDLE){
            UiHelper.drawButton(g,x,y,w,h,primary?0:2,hover);
            String text=font.plainSubstrByWidth(label,w-6);
            g.text(font,text,x+(w-font.width(text))/2,y+(h-8)/2,primary?0xffffffff:0xffe8e0d0,true);
            target.add(new ClickArea(x,y,w,h,action));
            return;
        }
        int accent= Palette.accentColor();
        // A primary button fills with the accent colour (lighter on hover) and chooses a readable
        // text colour for it. Other buttons use the theme's panel colours.
        drawPanel(g, x, y, w, h,primary? hover ?Palette.mix(accent,0xffffffff,0.15f):accent: hover ? currentTheme().panelHoverColor : currentTheme().panelColor);
        g.outline(x,y,w,h,Palette.withAlpha(primary?accent: currentTheme().borderColor,255));
        String text=font.plainSubstrByWidth(label,w-6);
        if(primary)
            g.text(font,text,x+(w-font.width(text))/2,y+(h-8)/2, Palette.textOn(accent),false);
        else
            g.text(font,text,x+(w-font.width(text))/2,y+(h-8)/2, currentTheme().textColor, currentTheme().textShadow);
        target.add(new ClickArea(x,y,w,h,action));
    }

    /**
     * Rebuilds the text as one line per "\n" while keeping each piece's style, so "A\nB" in bold
     * becomes two bold lines. The visitor returns Optional.empty() so visiting continues through
     * every part. Empty lines stay as blank rows, and other lines wrap at 260 px.
     */
    public void showTooltip(GuiGraphicsExtractor g,Component text,int x,int y){
        List<MutableComponent> lines=new ArrayList<>();
        lines.add(Component.empty());
        text.visit((s,t)->{
            String[] parts=t.split("\n",-1);
            for(int i=0;i<parts.length;i++){
                if(i>0) lines.add(Component.empty());
                if(!parts[i].isEmpty()) lines.get(lines.size()-1).append(Component.literal(parts[i]).setStyle(s));
            }
            return Optional.empty();
        },Style.EMPTY);
        List<FormattedCharSequence> output=new ArrayList<>();
        for(MutableComponent line:lines){
            if(line.getString().isEmpty()) output.add(FormattedCharSequence.EMPTY);
            else output.addAll(font.split(line,260));
        }
        g.setTooltipForNextFrame(font,output,x,y);
    }

    /**
     * Text that fits is returned unchanged. Otherwise room is kept for "…", trailing spaces are
     * stripped so the ellipsis does not follow a gap, and a width narrower than "…" itself yields
     * just "…".
     */
    public String ellipsize(String text,int maxWidth){
        if(font.width(text)<=maxWidth)return text;
        return font.plainSubstrByWidth(text,Math.max(0,maxWidth-font.width("…"))).stripTrailing()+"…";
    }

    public boolean drawClampedText(GuiGraphicsExtractor g,String text,int x,int y,int width,int color,int maxLines){
        List<String> lines=new ArrayList<>();
        for(FormattedText part:font.getSplitter().splitLines(text,width,Style.EMPTY))
            lines.add(part.getString());
        boolean clipped=lines.size()>maxLines;
        for(int i=0;i<Math.min(maxLines,lines.size());i++){
            String line=lines.get(i).stripTrailing();
            if(clipped&&i==maxLines-1)line=ellipsize(line+" …",width);
            g.text(font,line,x,y+i*10,color, currentTheme().textShadow);
        }
        return clipped;
    }

    /**
     * Clearing all three hit lists first makes the two dialog buttons the only clickable targets.
     * Anything drawn behind the dim overlay loses its hit boxes. The box is at most 260 px wide,
     * or the panel width minus 20, and 46 px plus 10 px per message line tall, centred in the
     * panel.
     */
    public void drawConfirmDialog(GuiGraphicsExtractor g,int mouseX,int mouseY){
        clickAreas.clear();rowClickAreas.clear();favoriteClickAreas.clear();
        Palette theme=currentTheme();
        g.fill(panelX,panelY,panelX+panelWidth,panelY+panelHeight,0xA0000000);
        int width=Math.min(260,panelWidth-20);
        List<FormattedCharSequence> lines=font.split(FormattedText.of(confirmMessage),width-20);
        int height=46+lines.size()*10;
        int x=panelX+(panelWidth-width)/2,y=panelY+(panelHeight-height)/2;
        drawPanel(g,x,y,width,height,theme.panelColor|0xFF000000);
        g.outline(x,y,width,height,Palette.accentColor());
        int cursor=y+10;
        for(FormattedCharSequence line:lines){ g.text(font,line,x+10,cursor,theme.textColor, theme.textShadow); cursor+=10; }
        int buttonWidth=(width-30)/2;
        int buttonY=y+height-24;
        drawButton(g,x+10,buttonY,buttonWidth,16,"Annuler",isInside(mouseX,mouseY,x+10,buttonY,buttonWidth,16),false,()->{confirmMessage=null;},clickAreas);
        // The action is copied to a local and both fields are cleared before it runs. An action
        // that opens another prompt with setConfirm therefore keeps it, instead of having it wiped
        // afterwards.
        drawButton(g,x+20+buttonWidth,buttonY,buttonWidth,16,"Confirmer",isInside(mouseX,mouseY,x+20+buttonWidth,buttonY,buttonWidth,16),true,()->{Runnable action=confirmAction;confirmMessage=null;confirmAction=null;if(action!=null)action.run();},clickAreas);
    }

    /**
     * Half-open bounds: the right and bottom edges are outside, so adjacent boxes never both
     * match. ClickArea.contains uses the same rule.
     */
    public boolean isInside(int mouseX,int mouseY,int x,int y,int w,int h){
        return mouseX>=x && mouseX<x+w && mouseY>=y && mouseY<y+h;
    }

    /**
     * A missing list in the config counts as nothing collapsed.
     */
    public static boolean isCollapsed(String key){
        return ModuleRegistry.config.hubCollapsed!=null && ModuleRegistry.config.hubCollapsed.contains(key);
    }

    /**
     * List.remove returns false when the key is absent, so one call both collapses and expands.
     * The list is created on first use, and the config is saved on every toggle.
     */
    public static void toggleCollapsed(String key){
        if(ModuleRegistry.config.hubCollapsed==null) ModuleRegistry.config.hubCollapsed=new ArrayList<>();
        if(!ModuleRegistry.config.hubCollapsed.remove(key)) ModuleRegistry.config.hubCollapsed.add(key);
        ModuleRegistry.config.save();
    }

    /**
     * Widths under 40 px switch to the icon-only sidebar. Otherwise the row height is fitted to
     * the visible rows. The module block counts Favoris plus the categories, and the exhaustive
     * switch below means exactly six categories. Each expanded group adds its sections, and each
     * of the six headers takes 13 px. With everything expanded there are 7 + 17 = 24 rows, so a
     * 300 px sidebar gives 214 / 24 = 8, which is clamped up to 12.
     */
    public void renderSidebar(GuiGraphicsExtractor g,int mouseX,int mouseY){
        if(sidebarWidth<40){ renderCompactSidebar(g,mouseX,mouseY); return; }
        Palette theme=currentTheme();
        int x=panelX+1,y=panelY+headerHeight+1,w=sidebarWidth,h=panelHeight-headerHeight-2;
        g.fill(x,y,x+w,y+h,theme.panelColor);
        g.fill(x+w,y,x+w+1,y+h,theme.borderColor);
        int visibleRows=(isCollapsed(modulesKey)?0:1+ Module.Category.values().length);
        for(Object[] group:sectionGroups) if(!isCollapsed((String)group[0])) visibleRows+=((Section[])group[1]).length;
        int available=h-8-(1+sectionGroups.length)*13;
        rowHeight=visibleRows==0?20:Math.clamp(available/visibleRows,12,20);
        y=drawSectionHeader(g,mouseX,mouseY,x,y+4,w,modulesKey,currentSection==Section.MODULES,false);
        if(!isCollapsed(modulesKey)){
            y=drawIconRow(g,mouseX,mouseY,x,y,w,"Favoris","heart",currentSection==Section.MODULES&&selectedCategory==null,()->{selectedCategory=null;detailOpen=false;selectSection(Section.MODULES);});
            for(Module.Category category: Module.Category.values()){
                Item iconItem=switch(category){
                     case MINAGE ->Items.IRON_PICKAXE;
                     case AFFICHAGE ->Items.PAINTING;
                     case CHAT ->Items.WRITABLE_BOOK;
                     case ECONOMIE ->Items.GOLD_INGOT;
                     case QUETES ->Items.PAPER;
                     case OUTILS ->Items.SPYGLASS;
                };
                y=drawItemRow(g,mouseX,mouseY,x,y,w,category.label,iconItem,currentSection==Section.MODULES&&selectedCategory==category,()->{selectedCategory=category;detailOpen=false;selectSection(Section.MODULES);});
            }
        }
        for(Object[] group:sectionGroups){
            String name=(String)group[0]; Section[] items=(Section[])group[1];
            boolean active=false,badge=false;
            // active marks a group containing the current section, so its collapsed header can be
            // highlighted. badge is raised only by NEWS when a changelog is unseen.
            for(Section section:items){ active|= currentSection ==section; badge|=section==Section.NEWS && NewsState.hasUnseenChangelog(); }
            y+=2;
            y=drawSectionHeader(g,mouseX,mouseY,x,y,w,name,active,badge);
            if(isCollapsed(name)) continue;
            for(Section section:items){
                if(section==Section.RPG&&!Rpg.visible()) continue;
                // NEWS gains a dot while a changelog is unseen. TCG gains its stock count when
                // above zero and a ⚡ when packs are available, for example "Zalsato TCG (3) ⚡".
                String label=section==Section.NEWS&&NewsState.hasUnseenChangelog()? section.label +" •" :
                        (section==Section.TCG ? section.label +(Tcg.getPlayerState()!=null&&Tcg.getPlayerState().stock()>0?" ("+Tcg.getPlayerState().stock()+")":"")+(Tcg.hasPacks()?" ⚡":"") : section.label);
                // The three game sections draw sprite icons; every other section draws its enum
                // item.
                y=section==Section.IDLE? drawIconRow(g,mouseX,mouseY,x,y,w,label,"logo", currentSection ==section,()->selectSection(section)) :
                  section==Section.TCG? drawIconRow(g,mouseX,mouseY,x,y,w,label,"mod_tcg", currentSection ==section,()->selectSection(section)) :
                  section==Section.RPG? drawIconRow(g,mouseX,mouseY,x,y,w,label,"mod_rpg", currentSection ==section,()->selectSection(section)) :
                  drawItemRow(g,mouseX,mouseY,x,y,w,label,section.icon, currentSection ==section,()->selectSection(section));
            }
        }
    }

    /**
     * Ignores collapsed groups and always lists Modules plus all 17 sections, so 18 rows share the
     * height, with 5 px separators per group. A 300 px sidebar gives (300 − 8 − 25) / 18 = 14 px
     * rows, and the result is clamped to 13–22.
     */
    public void renderCompactSidebar(GuiGraphicsExtractor g,int mouseX,int mouseY){
        Palette theme=currentTheme();
        int x=panelX+1,y=panelY+headerHeight+1,w=sidebarWidth,h=panelHeight-headerHeight-2;
        g.fill(x,y,x+w,y+h,theme.panelColor);
        g.fill(x+w,y,x+w+1,y+h,theme.borderColor);
        int rows=1; for(Object[] group:sectionGroups) rows+=((Section[])group[1]).length;
        int rowH=Math.clamp((h-8-sectionGroups.length*5)/rows,13,22);
        y=drawCompactRow(g,mouseX,mouseY,x,y+4,w,rowH,"Modules",null,"heart", currentSection ==Section.MODULES,()->{selectedCategory=null;detailOpen=false;selectSection(Section.MODULES);});
        for(Object[] group:sectionGroups){
            g.fill(x+5,y+2,x+w-5,y+3,Palette.withAlpha(theme.borderColor,160));
            y+=5;
            for(Section section:(Section[])group[1]){
                if(section==Section.RPG&&!Rpg.visible()) continue;
                String label=section==Section.NEWS&&NewsState.hasUnseenChangelog()? section.label +" •": section.label;
                // Game sections use a sprite icon instead of their item
                y=drawCompactRow(g,mouseX,mouseY,x,y,w,rowH,label, switch(section){ case IDLE, TCG, RPG -> null; default -> section.icon; },
                    section==Section.IDLE? "logo" : section==Section.TCG? "mod_tcg" : section==Section.RPG? "mod_rpg" : null,
                    currentSection ==section,()->selectSection(section));
                // y has already moved past the row, so y − rowH points back at the row just drawn
                // to place its unseen-news dot.
                if(section==Section.NEWS&&NewsState.hasUnseenChangelog())g.fill(x+w-6,y-rowH+2,x+w-3,y-rowH+5,0xFFFF5AC8);
            }
        }
    }

    /**
     * Rows are icon-only, so the label appears as a tooltip on hover. Items are scaled through the
     * pose stack so they fit rows shorter than 16 px.
     */
    public int drawCompactRow(GuiGraphicsExtractor g,int mouseX,int mouseY,int x,int y,int w,int rowH,String label,Item icon,String iconKey,boolean active,Runnable action){
        Palette theme=currentTheme();
        int h=rowH-1;
        boolean hover=isInside(mouseX,mouseY,x+2,y,w-4,h);
        if(active)drawPanel(g,x+2,y,w-4,h, theme.panelHoverColor);
        else if(hover)drawPanel(g,x+2,y,w-4,h,Palette.withAlpha(theme.panelHoverColor,120));
        if(active)g.fill(x+2,y+2,x+3,y+h-2, Palette.accentColor());
        float iconSize=Math.min(16.0F,h-3.0F);
        float iconX=x+(w-iconSize)/2;
        float iconY=y+(h-iconSize)/2;
        if(icon!=null){
            g.pose().pushMatrix();
            g.pose().translate(iconX,iconY);
            g.pose().scale(iconSize/16.0F,iconSize/16.0F);
            drawItem(g,icon,0,0);
            g.pose().popMatrix();
        }
        else IdleMine.drawIcon(g,iconKey,iconX,iconY,iconSize);
        if(hover)showTooltip(g,Component.literal(label),mouseX,mouseY);
        clickAreas.add(new ClickArea(x+2,y,w-4,h,action));
        return y+rowH;
    }

    /**
     * A collapsed header that contains the current section takes the accent colour, and the news
     * badge shows only while collapsed, so neither hint is lost when the rows are hidden. Clicking
     * anywhere on the 12 px strip toggles the collapse; the next element starts 13 px lower.
     */
    public int drawSectionHeader(GuiGraphicsExtractor g,int mouseX,int mouseY,int x,int y,int w,String name,boolean active,boolean badge){
        Palette theme=currentTheme();
        boolean collapsed=isCollapsed(name);
        boolean hover=isInside(mouseX,mouseY,x+4,y,w-8,12);
        if(hover)drawPanel(g,x+4,y,w-8,12,Palette.withAlpha(theme.panelHoverColor,90));
        int color=collapsed&&active? Palette.accentColor() :hover? theme.textColor : theme.mutedTextColor;
        drawText(g,collapsed?"▸":"▾",x+7,y+2,color);
        String label=ellipsize(name,w-30);
        drawText(g,label,x+16,y+2,color);
        if(badge&&collapsed)g.fill(x+18+font.width(label),y+3,x+21+font.width(label),y+6,0xFFFF5AC8);
        if(hover)showTooltip(g,Component.literal(collapsed?"Afficher":"Replier"),mouseX,mouseY);
        clickAreas.add(new ClickArea(x+4,y,w-8,12,()->toggleCollapsed(name)));
        return y+13;
    }

    /**
     * Uses the rowHeight computed by renderSidebar. The icon is at most 14 px and shrinks on short
     * rows.
     */
    public int drawIconRow(GuiGraphicsExtractor g,int mouseX,int mouseY,int x,int y,int w,String label,String iconKey,boolean active,Runnable action){
        Palette theme=currentTheme();
        boolean hover=isInside(mouseX,mouseY,x+4,y,w-8,rowHeight-2);
        if(active)drawPanel(g,x+4,y,w-8,rowHeight-2, theme.panelHoverColor);
        else if(hover)drawPanel(g,x+4,y,w-8,rowHeight-2,Palette.withAlpha(theme.panelHoverColor,120));
        if(active)g.fill(x+4,y+2,x+6,y+rowHeight-2, Palette.accentColor());
        float iconSize=Math.min(14.0F,(rowHeight-2)-2.0F);
        IdleMine.drawIcon(g,iconKey,x+9,y+((rowHeight-2)-iconSize)/2.0F,iconSize);
        int textX=x+12+Math.round(iconSize)+2;
        drawText(g,ellipsize(label,x+w-6-textX),textX,y+(rowHeight-2-8)/2,active? theme.textColor : theme.mutedTextColor);
        clickAreas.add(new ClickArea(x+4,y,w-8,rowHeight-2,action));
        return y+rowHeight;
    }

    /**
     * Item scale is capped at 0.875 (14 px) and otherwise fits the row. With rowHeight 12 the
     * scale is 8 / 16 = 0.5. The full label appears as a tooltip only when it was truncated.
     */
    public int drawItemRow(GuiGraphicsExtractor g,int mouseX,int mouseY,int x,int y,int w,String label,Item icon,boolean active,Runnable action){
        Palette theme=currentTheme();
        boolean hover=isInside(mouseX,mouseY,x+4,y,w-8,rowHeight-2);
        if(active)drawPanel(g,x+4,y,w-8,rowHeight-2, theme.panelHoverColor);
        else if(hover)drawPanel(g,x+4,y,w-8,rowHeight-2,Palette.withAlpha(theme.panelHoverColor,120));
        if(active)g.fill(x+4,y+2,x+6,y+rowHeight-2, Palette.accentColor());
        float scale=Math.min(0.875f,(rowHeight-2-2)/16.0F);
        g.pose().pushMatrix(); g.pose().translate(x+9,y+(rowHeight-2-16.0F*scale)/2.0F); g.pose().scale(scale,scale); drawItem(g,icon,0,0); g.pose().popMatrix();
        int textX=x+12+Math.round(16*scale);
        drawText(g,ellipsize(label,x+w-6-textX),textX,y+(rowHeight-2-8)/2,active? theme.textColor : theme.mutedTextColor);
        if(font.width(label)>x+w-6-textX&&isInside(mouseX,mouseY,x+4,y,w-8,rowHeight-2))showTooltip(g,Component.literal(label),mouseX,mouseY);
        clickAreas.add(new ClickArea(x+4,y,w-8,rowHeight-2,action));
        return y+rowHeight;
    }

    /**
     * Returns a fresh list, so renderCardList can remove the featured module from it. Game modules
     * are skipped. With no category and no query, only favourites remain. A query matches
     * accented-insensitively against name plus description. Favourites come first, and registry
     * order is kept within each part.
     */
    public List<Module> filteredCards(){
        String query=searchBox==null?"":normalizeSearch(searchBox.getValue());
        List<Module> favorites=new ArrayList<>(),rest=new ArrayList<>();
        for(Module module:ModuleRegistry.allModules()){
            if(isGameKey(module.id)) continue;
            if(selectedCategory!=null&&module.category!=selectedCategory) continue;
            if(selectedCategory==null&&query.isEmpty()&&!ModuleRegistry.isFavorite(module.id)) continue;
            if(!query.isEmpty()&&!normalizeSearch(module.name+" "+module.defaultDescription).contains(query)) continue;
            (ModuleRegistry.isFavorite(module.id)?favorites:rest).add(module);
        }
        favorites.addAll(rest);
        return favorites;
    }

    /**
     * Blank search text counts as empty, which agrees with filteredCards' stripped query.
     */
    public boolean isFilterEmpty(){
        return selectedCategory==null&&(searchBox==null||searchBox.getValue().isBlank());
    }

    public void drawDisabledNotice(GuiGraphicsExtractor g,int mouseX,int mouseY,Module module){
        Palette theme=currentTheme();
        int centerX=contentX+contentWidth/2;
        int y=panelY+headerHeight+(panelHeight-headerHeight)/2-40;
        Component title=Component.literal(module.name+" est désactivé").withStyle(ChatFormatting.BOLD);
        drawComponent(g,title,centerX-font.width(title)/2,y,theme.textColor);
        y+=16;
        for(String line:new String[]{"Le jeu est en pause : rien n'est envoyé, pas de panneau en jeu.","Ta progression est gardée."}){
            drawText(g,line,centerX-font.width(line)/2,y,theme.mutedTextColor);
            y+=11;
        }
        y+=12;
        drawButton(g,centerX-50,y,100,20,"Activer",isInside(mouseX,mouseY,centerX-50,y,100,20),true,()->{ModuleRegistry.setEnabled(module.id,true);playToggleSound(true);},clickAreas);
    }

    /**
     * Draws a module's details as a right-hand overlay, at least 200 px wide but never wider than
     * the content area. Hit boxes from clearFrom onward are dropped first. Clicking the dimmed gap
     * or ✕ closes the overlay. selectedCardKey is swapped in only while drawDetailContent runs,
     * and the finally block restores it even if drawing throws.
     */
    public void drawDetailPanel(GuiGraphicsExtractor g,int mouseX,int mouseY,Module module,int clearFrom){
        clickAreas.subList(clearFrom,clickAreas.size()).clear();
        favoriteClickAreas.clear();
        int y=panelY+headerHeight+1,height=panelHeight-headerHeight-2;
        int width=Math.min(Math.max(preferredDetailWidth,200),contentWidth);
        int x=panelX+panelWidth-width-1;
        g.fill(contentX-4,y,x,y+height,0x70000000);
        clickAreas.add(new ClickArea(contentX-4,y,x-contentX+4,height,()->sidePanelKey=null));
        String previous=selectedCardKey;
        selectedCardKey=module.id;
        try{
            drawDetailContent(g,mouseX,mouseY,x,y,width,height,false);
        }finally{
            selectedCardKey=previous;
        }
        g.outline(x-1,y,width+1,height,Palette.accentColor());
        int closeX=x+width-16;
        drawText(g,"✕",closeX+1,y+7,isInside(mouseX,mouseY,closeX-2,y+4,14,14)?0xffffffff: currentTheme().mutedTextColor);
        clickAreas.add(new ClickArea(closeX-2,y+4,14,14,()->sidePanelKey=null));
    }

    public void renderCardList(GuiGraphicsExtractor g, int mouseX, int mouseY){
        Palette theme=currentTheme();
        int top=panelY+headerHeight+28, bottom=panelY+panelHeight-6;
        List<Module> modules=filteredCards();
        boolean showFeatured=isFilterEmpty();
        Module featured=null;
        // The pinned favourite (favTop) is featured only while it is still a favourite. It is
        // taken out of the list so it is not drawn twice.
        if(showFeatured){
            featured=ModuleRegistry.find(ModuleRegistry.config.favTop);
            if(featured!=null&&!ModuleRegistry.isFavorite(featured.id)) featured=null;
            if(featured!=null) modules.remove(featured);
        }
        // Two columns once the content is wider than 300 px. Each card row takes 64 px (58 + 6
        // gap), plus 78 px for the featured block. For example, five modules in two columns take 3
        // rows: 192 + 78 = 270 px, and anything beyond the visible height becomes scroll range.
        int columns=contentWidth>300?2:1;
        int gap=6;
        int cardWidth=(contentWidth-gap* (columns-1))/columns;
        int cardHeight=58;
        int topHeight=showFeatured?78:0;
        int totalHeight=topHeight+((modules.size()+ columns -1)/ columns)*(cardHeight+gap);
        maxListScroll=Math.max(0,totalHeight-(bottom-top));
        listScroll=Math.clamp(listScroll,0,maxListScroll);
        g.enableScissor(contentX,top-2,contentX+contentWidth,bottom);
        if(showFeatured){
            int cursor=top-listScroll;
            drawComponent(g,Component.literal("♥ Mis en avant").withStyle(ChatFormatting.BOLD),contentX+2,cursor+1,0xFFFF6B7A);
            cursor+=12;
            if(featured!=null) drawCard(g,mouseX,mouseY,featured,contentX,cursor,contentWidth,50,top,bottom,true);
            else{
                drawPanel(g,contentX,cursor,contentWidth,50,Palette.withAlpha(theme.panelColor,140));
                g.outline(contentX,cursor,contentWidth,50,Palette.withAlpha(theme.borderColor,255));
                drawWrapped(g,modules.isEmpty()?"Pas encore de favori : fais un clic droit sur une carte (ou clique sur son cœur) dans une catégorie pour l'ajouter ici.":"Clique sur ▲ d'un de tes favoris pour le mettre en avant ici.",contentX+8,cursor+14,contentWidth-16,theme.mutedTextColor,0);
            }
            // The cursor was 12 px below the top. Adding 54 puts the "Tes autres favoris" caption
            // at top + 66, inside the 78 px block, just above where the first card row starts.
            cursor+=topHeight-24;
            if(!modules.isEmpty()) drawText(g,"Tes autres favoris",contentX+2,cursor+1,theme.mutedTextColor);
        }
        for(int i=0;i<modules.size();i++){
            Module module=modules.get(i);
            int x=contentX+ (i % columns)*(cardWidth+gap);
            int y=top+topHeight+ (i/ columns)*(cardHeight+gap)-listScroll;
            // Cards entirely outside the clip band are skipped; the scissor handles partly visible
            // ones.
            if(y+cardHeight<top||y>bottom) continue;
            drawCard(g,mouseX,mouseY,module,x,y,cardWidth,cardHeight,top,bottom,false);
        }
        g.disableScissor();
        if(modules.isEmpty()&&!showFeatured) drawText(g,"Aucun module ne correspond.",contentX+4,top+6,theme.mutedTextColor);
        drawScrollbar(g,contentX+contentWidth+2,top,bottom-top,listScroll,maxListScroll);
    }

    /**
     * Hover and every hit box require the pointer to be inside the list's clip band. The
     * scrolled-off part of a card therefore cannot react. With an author line the description gets
     * one line fewer: 1 or 2 lines instead of 2 or 3, depending on whether the card is featured.
     */
    public void drawCard(GuiGraphicsExtractor g,int mouseX,int mouseY,Module module,int x,int y,int w,int h,int clipTop,int clipBottom,boolean featured){
        Palette theme=currentTheme();
        boolean hover=isInside(mouseX,mouseY,x,y,w,h)&&mouseY>=clipTop&&mouseY<clipBottom;
        boolean selected=module.id.equals(selectedCardKey);
        boolean active=module.isActive();
        drawPanel(g,x,y,w,h,selected? theme.panelHoverColor :hover?Palette.mix(theme.panelColor, theme.panelHoverColor,0.5f): theme.panelColor);
        if(featured)g.outline(x,y,w,h,0xFFFF6B7A);
        g.fill(x,y+2,x+2,y+h-2,active?0xFF2fae4a:0xFFc42a2a);
        drawCardIcon(g,module,x+8,y+8);
        String title=ellipsize(module.name,w-30-36);
        drawText(g,title,x+30,y+9, theme.textColor);
        boolean clamped;
        if(module.author!=null){
            drawText(g,ellipsize(module.author,w-30-36),x+30,y+19,0xFF8C7A80);
            clamped=drawClampedText(g,module.getDescription(),x+30,y+31,w-30-18, theme.mutedTextColor,featured?1:2);
        }else clamped=drawClampedText(g,module.getDescription(),x+30,y+22,w-30-18, theme.mutedTextColor,featured?2:3);
        drawToggle(g,x+w-28,y+8,active,"card:"+module.id);
        boolean favorite=ModuleRegistry.isFavorite(module.id);
        if(favorite)IdleMine.drawIcon(g,"heart",x+w-15,y+h-14,10f);
        else IdleMine.drawIconTinted(g,"heart",x+w-15,y+h-14,10f,0x6e);
        boolean showPin=isFilterEmpty()&&favorite;
        if(showPin)drawText(g,featured?"✕":"▲",x+w-27,y+h-13,isInside(mouseX,mouseY,x+w-30,y+h-15,12,12)? theme.textColor : theme.mutedTextColor);
        if(mouseY>=clipTop&&mouseY<clipBottom){
            // The card, its toggle, its heart and its pin register overlapping boxes in
            // clickAreas. The whole-card box only selects the module and resets the detail scroll.
            clickAreas.add(new ClickArea(x,y,w,h,()->{selectedCardKey=module.id;detailScroll=0;if(compact)detailOpen=true;}));
            favoriteClickAreas.add(new ClickArea(x,y,w,h,()->{ModuleRegistry.toggleFavorite(module.id);playToggleSound(ModuleRegistry.isFavorite(module.id));}));
            clickAreas.add(new ClickArea(x+w-32,y+3,30,18,()->{ModuleRegistry.setEnabled(module.id,!module.isActive());playToggleSound(module.isActive());selectedCardKey=module.id;}));
            clickAreas.add(new ClickArea(x+w-16,y+h-15,12,12,()->ModuleRegistry.toggleFavorite(module.id)));
            // The ▲/✕ pin shows only on favourites in the unfiltered view. It makes this module
            // the featured one, or clears favTop when clicked on the featured card.
            if(showPin)clickAreas.add(new ClickArea(x+w-30,y+h-15,12,12,()->ModuleRegistry.config.favTop=featured?"": module.id));
            // Full name and description appear on hover only when something was cut off: the title
            // was shortened or the description clamped.
            if(hover&&(clamped||!title.equals(module.name)))showTooltip(g,Component.literal(module.name).withStyle(ChatFormatting.BOLD).append(Component.literal("\n"+module.defaultDescription).withStyle(ChatFormatting.GRAY)),mouseX,mouseY);
            if(isInside(mouseX,mouseY,x+w-32,y+3,30,18))showTooltip(g,Component.literal(active?"Clic pour désactiver":"Clic pour activer"),mouseX,mouseY);
            else if(isInside(mouseX,mouseY,x+w-16,y+h-15,12,12))showTooltip(g,Component.literal(favorite?"Retirer des favoris (ou clic droit sur la carte)":"Ajouter aux favoris (ou clic droit sur la carte)"),mouseX,mouseY);
            else if(showPin&&isInside(mouseX,mouseY,x+w-30,y+h-15,12,12))showTooltip(g,Component.literal(featured?"Ne plus le mettre en avant":"Mettre en avant"),mouseX,mouseY);
        }
    }

    /**
     * Thumb height is proportional to the visible fraction, with a minimum of 16 px. For height
     * 200 and maxScroll 200 the thumb is 200 · 200 / 400 = 100 px, and at scroll 100 it sits 50 px
     * down. Nothing is drawn when there is nothing to scroll.
     */
    public void drawScrollbar(GuiGraphicsExtractor g,int x,int y,int height,int scroll,int maxScroll){
        if(maxScroll<=0)return;
        int thumbHeight=Math.max(16,height*height/(height+maxScroll));
        int thumbY=y+ (height-thumbHeight)*scroll/maxScroll;
        g.fill(x,thumbY,x+2,thumbY+thumbHeight,Palette.withAlpha(currentTheme().mutedTextColor,160));
    }

    /**
     * Looks the module up by selectedCardKey. An unknown key leaves only the background. The
     * back-button form is the full-pane view, which adds "← Retour" and makes the status line
     * toggle the module.
     */
    public void drawDetailContent(GuiGraphicsExtractor g,int mouseX,int mouseY,int x,int y,int width,int height,boolean backButton){
        Palette theme=currentTheme();
        detailX=x;
        detailWidth=width;
        g.fill(x,y,x+width,y+height, theme.panelColor);
        g.fill(x-1,y,x, y+height, theme.borderColor);
        Module module=ModuleRegistry.find(selectedCardKey);
        if(module==null)return;
        int contentLeft=x+8, contentWidth=width-16;
        if(backButton){
            drawButton(g,x+width-62,y+6,56,16,"← Retour",isInside(mouseX,mouseY,x+width-62,y+6,56,16),false,()->detailOpen=false,clickAreas);
        }
        drawCardIcon(g,module,contentLeft,y+8);
        drawText(g,ellipsize(module.name,contentWidth-22-(backButton?60:0)),contentLeft+22,y+8, theme.textColor);
        drawText(g,module.author!=null?module.author+" · "+module.category.label:module.category.label,contentLeft+22,y+18, theme.mutedTextColor);
        int cursor=y+30;
        boolean active=module.isActive();
        drawText(g,active?"● Module activé":"○ Module désactivé",contentLeft,cursor,active?0xFF55E06A:0xFFFF5A5A);
        cursor+=12;
        if(backButton){
            drawToggle(g,contentLeft+contentWidth-22,cursor-12,active,"card:"+module.id);
            clickAreas.add(new ClickArea(contentLeft,cursor-14,contentWidth,14,()->{ModuleRegistry.setEnabled(module.id,!module.isActive());playToggleSound(module.isActive());}));
        }
        g.fill(contentLeft,cursor,contentLeft+contentWidth,cursor+1,theme.borderColor);
        cursor+=6;
        // A module with warnings keeps 30 px at the bottom for the "Placer ses panneaux" button;
        // otherwise the body runs to 6 px above the edge.
        int bodyTop=cursor, bodyBottom=y+height- (module.warnings.isEmpty()?6:30);
        List<Module.Setting> settings=module.settingsSupplier.get();
        g.enableScissor(x,bodyTop-2,x+width,bodyBottom);
        int scrollBase=bodyTop-detailScroll;
        cursor=scrollBase;
        cursor+=drawWrapped(g,module.defaultDescription,contentLeft,cursor,contentWidth,theme.mutedTextColor,0)+6;
        for(Module.Setting setting:settings) cursor=drawSetting(g,mouseX,mouseY,setting,contentLeft,cursor,contentWidth,bodyTop,bodyBottom);
        if(!module.requirements.isEmpty()){
            cursor+=6;
            drawComponent(g,Component.literal("Comment ça marche").withStyle(ChatFormatting.BOLD),contentLeft,cursor, theme.textColor);
            cursor+=12;
            for(String line:module.requirements){
                // Requirement lines starting with "#" are drawn in the accent colour with the "#"
                // removed.
                boolean highlight=line.startsWith("#");
                cursor+=drawWrapped(g,highlight?line.substring(1).strip():line,contentLeft,cursor,contentWidth,highlight?Palette.accentColor(): theme.mutedTextColor,0)+4;
            }
        }
        g.disableScissor();
        // The content height is known only after drawing, so the limit is computed and the scroll
        // clamped here. A correction takes effect on the next frame.
        maxDetailScroll=Math.max(0,cursor-scrollBase-(bodyBottom-bodyTop));
        detailScroll=Math.clamp(detailScroll,0,maxDetailScroll);
        drawScrollbar(g,x+width-3,bodyTop,bodyBottom-bodyTop,detailScroll,maxDetailScroll);
        // Opens the HUD editor with this screen passed in.
        if(!module.warnings.isEmpty())drawButton(g,contentLeft,y+height-24,contentWidth,18,"Placer ses panneaux",isInside(mouseX,mouseY,contentLeft,y+height-24,contentWidth,18),false,()->minecraft.gui.setScreen(new HudEditorScreen(this)),clickAreas);
    }

    /**
     * Draws one setting row and returns the Y where the next row starts. paint means the row
     * overlaps the clip band, and hover means the pointer lies within that band vertically.
     * Controls register hit boxes only when both hold, so hidden rows and pointers outside the
     * body are never clickable.
     */
    public int drawSetting(GuiGraphicsExtractor g,int mouseX,int mouseY,Module.Setting setting,int x,int y,int w,int clipTop,int clipBottom){
        Palette theme=currentTheme();
        boolean paint=y+14>clipTop&&y<clipBottom,hover=mouseY>=clipTop&&mouseY<clipBottom;
        return switch(setting){
            case Module.LabelSetting label->{
                drawComponent(g,Component.literal(label.text()).withStyle(ChatFormatting.BOLD),x,y+4, theme.textColor);
                yield y+16;
            }
            // The text comes from a supplier and is read fresh on every draw.
            case Module.TextSetting text->y+drawWrapped(g,text.text().get(),x,y,w, theme.mutedTextColor,0)+4;
            case Module.BoolSetting bool->{
                int height=drawWrapped(g,bool.label(),x,y+1,w-26, theme.textColor,0);
                // The animation key uses the label, so two boolean settings with the same label
                // share one animation.
                drawToggle(g,x+w-22,y,bool.get().getAsBoolean(),"set:"+bool.label());
                if(paint&&hover)rowClickAreas.add(new ClickArea(x,y-2,w,Math.max(12,height)+2,()->{bool.set().accept(!bool.get().getAsBoolean());playToggleSound(bool.get().getAsBoolean());}));
                if(bool.help()!=null&&isInside(mouseX,mouseY,x,y,w,height))showTooltip(g,Component.literal(bool.help()),mouseX,mouseY);
                yield y+Math.max(12,height)+5;
            }
            case Module.SteppedSetting stepped->{
                String value=stepped.format().apply(stepped.get().getAsInt());
                String label=ellipsize(stepped.label(),w-font.width(value)-6);
                drawText(g,label,x,y, theme.textColor);
                g.text(font,value,x+w-font.width(value),y, Palette.accentColor(), theme.textShadow);
                if(!label.equals(stepped.label())&&isInside(mouseX,mouseY,x,y,w,10))showTooltip(g,Component.literal(stepped.label()+" : "+value),mouseX,mouseY);
                int trackY=y+12,knobWidth=6;
                drawPanel(g,x,trackY,w,6, theme.panelColor);
                // Dividing by at least 1 keeps min == max from dividing by zero. For min 0, max 10
                // and value 5 the ratio is 0.5, and the knob sits at x + round((w − 6) · 0.5).
                float ratio=(float)(stepped.get().getAsInt()-stepped.min())/Math.max(1,stepped.max()-stepped.min());
                drawPanel(g,x,trackY,Math.max(knobWidth,Math.round(w*ratio)),6, Palette.accentColor());
                int knobX=x+Math.round((w-knobWidth)*ratio);
                drawPanel(g,knobX,trackY-1,knobWidth,8,0xFFffffff);
                // Clicking the track starts a drag and immediately snaps to the pointer X captured
                // when the row was drawn.
                if(paint&&hover)rowClickAreas.add(new ClickArea(x,trackY-3,w,12,()->{sliderDrag=new SliderDrag(x,w,stepped);dragSliderTo(mouseX);}));
                yield y+24;
            }
            case Module.ChoiceSetting choice->{
                drawText(g,choice.label(),x,y, theme.textColor);
                // The stored index is clamped for display. A click advances cyclically: with 3
                // options at index 2, the next value is (2 + 1) % 3 = 0.
                int value=Math.clamp(choice.get().getAsInt(),0,choice.options().size()-1);
                int boxY=y+11;
                drawPanel(g,x,boxY,w,16,isInside(mouseX,mouseY,x,boxY,w,16)? theme.panelHoverColor : theme.panelColor);
                g.centeredText(font,Component.literal("‹  "+ellipsize(choice.options().get(value),w-30)+"  ›"),x+w/2,boxY+4, theme.textColor);
                if(paint&&hover)rowClickAreas.add(new ClickArea(x,boxY,w,16,()->choice.set().accept((value+1)%choice.options().size())));
                yield y+31;
            }
            case Module.RangeSetting range->{
                // Matched by label rather than by identity, so the edit survives a new
                // RangeSetting record from the settings supplier. pendingNumberEdit is then
                // pointed at the current record, so commitNumberEdit uses its bounds and setter.
                boolean editing=pendingNumberEdit!=null&&pendingNumberEdit.label().equals(range.label());
                if(editing)pendingNumberEdit=range;
                // The box is wide enough for the maximum value plus the cursor character, and
                // never narrower than 46 px.
                int boxWidth=Math.max(46,font.width(range.max()+"_")+10);
                int boxX=x+w-boxWidth;
                int labelHeight=drawWrapped(g,range.label(),x,y+3,w-boxWidth-6, theme.textColor,0);
                boolean boxHover=isInside(mouseX,mouseY,boxX,y,boxWidth,15);
                drawPanel(g,boxX,y,boxWidth,15,editing? theme.panelHoverColor :boxHover? theme.panelHoverColor : theme.panelColor);
                g.outline(boxX,y,boxWidth,15,editing?Palette.accentColor():Palette.withAlpha(theme.borderColor,255));
                // While editing, the typed text shows a cursor that blinks every 400 ms; otherwise
                // the current value is shown with its unit, if it has one.
                String text=editing?numberInput+(System.currentTimeMillis()/400%2==0?"_":" "):range.get().getAsInt()+(range.unit().isEmpty()?"":" "+range.unit());
                g.text(font,text,boxX+(boxWidth-font.width(text))/2,y+4,editing? theme.textColor : Palette.accentColor(), theme.textShadow);
                if(paint&&hover)rowClickAreas.add(new ClickArea(boxX,y,boxWidth,15,()->{pendingNumberEdit=range;numberInput="";}));
                if(boxHover&&!editing)showTooltip(g,Component.literal("Clique et tape un nombre ("+range.min()+" à "+range.max()+"), puis Entrée"),mouseX,mouseY);
                yield y+Math.max(15,labelHeight)+6;
            }
            case Module.ToggleSetting toggle->{
                boolean open=toggle.open().getAsBoolean();
                drawPanel(g,x,y,w,14,isInside(mouseX,mouseY,x,y,w,14)? theme.panelHoverColor : theme.panelColor);
                drawComponent(g,Component.literal((open?"− ":"+ ")+toggle.label()).withStyle(ChatFormatting.BOLD),x+4,y+3, theme.textColor);
                if(paint&&hover)rowClickAreas.add(new ClickArea(x,y,w,14,toggle.toggle()));
                yield y+18;
            }
            // Two layouts. When cards() is true, each option is a 26 px card with an icon and
            // description. Otherwise options are chips that wrap onto 18 px lines, followed by the
            // selected option's description.
            case Module.CardSetting cards->{
                int count=cards.names().size();
                int selected=cards.get().getAsInt();
                if(cards.cards().getAsBoolean()){
                    int cardGap=3,cardHeight=26;
                    for(int i=0;i<count;i++){
                        int cardY=y+i*(cardHeight+cardGap);
                        boolean chosen=i==selected,cardHover=isInside(mouseX,mouseY,x,cardY,w,cardHeight);
                        drawPanel(g,x,cardY,w,cardHeight,chosen? theme.panelHoverColor :cardHover? theme.panelHoverColor : theme.panelColor);
                        if(chosen)g.outline(x,cardY,w,cardHeight,0xFF2fae4a);
                        IdleMine.drawIcon(g,cards.icons().get(i),x+5,cardY+5,16);
                        drawText(g,ellipsize(cards.names().get(i),w-30),x+26,cardY+4, chosen? theme.textColor : theme.mutedTextColor);
                        drawText(g,ellipsize(cards.descs().get(i),w-30),x+26,cardY+14, theme.mutedTextColor);
                        final int index=i;
                        if(paint&&hover)rowClickAreas.add(new ClickArea(x,cardY,w,cardHeight,()->cards.set().accept(index)));
                    }
                    yield y+count*(cardHeight+cardGap)+2;
                }
                int cursor=x,cursorY=y;
                for(int i=0;i<count;i++){
                    String name=cards.names().get(i);
                    int chipWidth=font.width(name)+10;
                    // A chip wraps only when it is not already first on its line, so a chip wider
                    // than the row still gets a line of its own instead of wrapping endlessly.
                    if(cursor+chipWidth>x+w&&cursor>x){cursor=x;cursorY+=18;}
                    boolean chosen=i==selected,chipHover=isInside(mouseX,mouseY,cursor,cursorY,chipWidth,15);
                    drawPanel(g,cursor,cursorY,chipWidth,15,chosen? Palette.accentColor() :chipHover? theme.panelHoverColor : theme.panelColor);
                    g.text(font,name,cursor+5,cursorY+4,chosen?0xFF1a1014: theme.textColor, (!chosen)&& theme.textShadow);
                    final int index=i;
                    if(paint&&hover)rowClickAreas.add(new ClickArea(cursor,cursorY,chipWidth,15,()->cards.set().accept(index)));
                    cursor+=chipWidth+3;
                }
                cursorY+=19;
                // The selected index is clamped before its description is read.
                yield cursorY+drawWrapped(g,cards.descs().get(Math.clamp(selected,0,count-1)),x,cursorY,w, theme.mutedTextColor,0)+6;
            }
            case Module.ActionSetting action->{
                boolean buttonHover=isInside(mouseX,mouseY,x,y,w,16);
                // Actions with confirmation text open the confirm dialog instead of running
                // directly.
                Runnable run=action.confirm()==null?action.run():()->setConfirm(action.confirm(),action.run());
                drawButton(g,x,y,w,16,action.label(),buttonHover,false,run,paint&&hover?rowClickAreas:new ArrayList<>());
                yield y+20;
            }
        };
    }

    /**
     * Maps the pointer onto the track and snaps to the step. With min 0, max 100 and step 5, a
     * ratio of 0.43 gives round(8.6) = 9 steps, so 45. Rounding can overshoot when the range is
     * not a multiple of the step: with max 10 and step 4, a ratio of 1 gives round(2.5) · 4 = 12,
     * which the clamp brings back to 10.
     */
    public void dragSliderTo(double mouseX){
        if(sliderDrag==null)return;
        Module.SteppedSetting stepped=sliderDrag.slider();
        float ratio=(float)Math.clamp((mouseX-sliderDrag.x())/sliderDrag.w(),0.0,1.0);
        int value=stepped.min()+Math.round(ratio*(stepped.max()-stepped.min())/stepped.step())*stepped.step();
        stepped.set().accept(Math.clamp(value,stepped.min(),stepped.max()));
    }

    /**
     * Decomposes to NFD, strips combining marks, lowercases in Locale.ROOT and trims, so "Quêtes "
     * and "quetes" compare equal.
     */
    public static String normalizeSearch(String text){
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}","").toLowerCase(Locale.ROOT).strip();
    }

    /**
     * Saves the config before running the registered save hooks.
     */
    public static void saveAll(){ ModuleRegistry.config.save(); SaveHooks.runSaveHooks(); }

    public static Font fontOf(Font font){ return font; }

    public static final class NumberFormat{
        /**
         * Inserts a space before every group of three digits counted from the right, so 1234567
         * becomes "1 234 567" and -1000 becomes "-1 000".
         */
        public static String formatWithSpaces(long number){
            String digits=Long.toString(Math.abs(number));
            StringBuilder output=new StringBuilder();
            for(int i=0;i<digits.length();i++){
                if(i>0&&(digits.length()-i)%3==0)output.append(' ');
                output.append(digits.charAt(i));
            }
            return (number<0?"-":"")+output;
        }
    }

    /**
     * Uses the same half-open bounds as isInside, but with double coordinates.
     */
    public record ClickArea(int x,int y,int w,int h,Runnable run){
        public boolean contains(double mouseX,double mouseY){return mouseX>=x&&mouseX<x+w&&mouseY>=y&&mouseY<y+h;}
    }
    /**
     * Holds the track X and width captured at the click, which dragSliderTo uses.
     */
    public record SliderDrag(int x,int w,Module.SteppedSetting slider){}

    public record Particle(float x,float y,float vx,float vy,long born,int color,int size){}

    public record CardEntry(Tcg.Card card,int rar,int fin,int n){}

    public record InfoRow(String icon,String label,String value,String sub,boolean record,float bar){}

    public record CommandEntry(String usage,String help,String group){}
    /**
     * Hooks run in registration order, and a failing hook is reported without stopping the ones
     * after it.
     */
    public static final class SaveHooks{
        private static final List<Runnable> saveTasks=new ArrayList<>();
        public static void addSaveHook(Runnable runnable){ saveTasks.add(runnable); }
        public static void runSaveHooks(){ for(Runnable runnable:saveTasks){ try{ runnable.run(); }catch(Exception e){ ErrorReporter.report("HubBase.saveAll",e); } } }
    }
    /**
     * Each section carries the label and item drawn in the sidebar. IDLE, TCG and RPG draw sprites
     * there instead of their item.
     */
    public enum Section{
        MODULES("Modules",Items.COMPASS), VOTE("Vote",Items.EXPERIENCE_BOTTLE), NEWS("Nouveautés",Items.KNOWLEDGE_BOOK), FEEDBACK("Avis & bugs",Items.WRITABLE_BOOK),
        PROGRESS("Prestige",Items.NETHER_STAR), FIND("Où est mon objet ?",Items.SPYGLASS), PACKS("Packs de textures",Items.PAINTING),
        IDLE("BlokaMine Idle",Items.GOLDEN_PICKAXE), GUILD("Guilde",Items.BANNER.pick(DyeColor.RED)), TOPBLOCKS("Classement",Items.DIAMOND_PICKAXE), STATS("Stats globales",Items.MAP), TCG("Zalsato TCG",Items.PAPER), RPG("Sauvons Noël",Items.SNOWBALL),
        MUSIC("Musique",Items.JUKEBOX), WIKI("Wiki du serveur",Items.BOOK), COMMANDS("Commandes",Items.COMMAND_BLOCK), KEYS("Raccourcis",Items.TRIPWIRE_HOOK),
        SESSIONS("Sessions",Items.CLOCK), SETTINGS("Réglages",Items.COMPARATOR);
        public final String label; public final Item icon;
        Section(String label,Item icon){this.label=label;this.icon=icon;}
    }
}
