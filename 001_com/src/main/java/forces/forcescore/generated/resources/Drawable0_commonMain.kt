/*
 * Declares one lazily built DrawableResource per bundled image file as an extension property on
 * Res.drawable, and adds a function that registers all of them in a caller's map by name. When a
 * property is first read, it builds a resource whose id is "drawable:" plus the property name.
 * That resource holds a single ResourceItem with no qualifiers, pointing at MD + "drawable/" + the
 * file name. The files are .png, .webp or .xml, and the extension in the path is the only way the
 * declarations differ in shape. _collectCommonMainDrawable0Resources reads every property, so
 * calling it creates all 100 lazy instances at once, while code that reads one property directly
 * creates only that one.
 */
package forces.forcescore.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Root folder shared by every path in this file: each ResourceItem appends "drawable/" and a file
 * name to it. Moving the packaged resources to another folder without changing this constant would
 * leave every drawable below pointing at a path that does not exist. As a private const, it is
 * inlined where used and cannot be read outside this file.
 */
private const val MD: String = "composeResources/forces.forcescore.generated.resources/"

/**
 * The delegate: use-site target attaches the annotation to the lazy delegate object rather than to
 * the property or its getter. Double underscores in the name pass unchanged into both the id and
 * the path. Worked path: MD + "drawable/aeldari__eldar__eye_of_asuryan__gods_.xml" becomes
 * "composeResources/forces.forcescore.generated.resources/drawable/aeldari__eldar__eye_of_asuryan__gods_.xml".
 */
@delegate:ResourceContentHash(365630238)
@OptIn(InternalResourceApi::class)
val Res.drawable.aeldari__eldar__eye_of_asuryan__gods_: DrawableResource by lazy { DrawableResource("drawable:aeldari__eldar__eye_of_asuryan__gods_",
            setOf(ResourceItem(emptySet(),"${MD}drawable/aeldari__eldar__eye_of_asuryan__gods_.xml", -1, -1),
        )) }

/**
 * Worked example of the naming rule: property app_icon gets id "drawable:app_icon", map key
 * "app_icon" in the collector, and path MD + "drawable/app_icon.png". With a single unqualified
 * item, every request for this resource resolves to that one PNG, whatever the locale, density or
 * theme.
 */
@delegate:ResourceContentHash(-1197335956)
@OptIn(InternalResourceApi::class)
val Res.drawable.app_icon: DrawableResource by lazy { DrawableResource("drawable:app_icon",
            setOf(ResourceItem(emptySet(),"${MD}drawable/app_icon.png", -1, -1),
        )) }

/**
 * The two -1 arguments fill the offset and size slots of ResourceItem, so the item names no byte
 * range inside a larger file. The PNG is addressed by its path alone.
 */
@delegate:ResourceContentHash(-755878473)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_adeptus_astartes: DrawableResource by lazy { DrawableResource("drawable:army_icon_adeptus_astartes",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_adeptus_astartes.png", -1, -1),
        )) }

/**
 * This icon is WebP rather than PNG, and the extension in the path is the only sign of that. Since
 * the path does not end in .xml, painterResource decodes it as a bitmap, the same way as the PNG
 * entries.
 */
@delegate:ResourceContentHash(366266935)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_adeptus_custodes: DrawableResource by lazy { DrawableResource("drawable:army_icon_adeptus_custodes",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_adeptus_custodes.webp", -1, -1),
        )) }

/**
 * The opt-in is repeated on every property because the DrawableResource and ResourceItem
 * constructors called inside the lazy block require InternalResourceApi. Removing it from one
 * property would make the compiler flag that property's initializer.
 */
@delegate:ResourceContentHash(1896941566)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_adeptus_mechanicus: DrawableResource by lazy { DrawableResource("drawable:army_icon_adeptus_mechanicus",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_adeptus_mechanicus.png", -1, -1),
        )) }

/**
 * An extension property cannot have an initializer or a backing field, so by lazy is what gives
 * each one a single stored instance. A plain getter body would construct a fresh DrawableResource
 * on every read.
 */
@delegate:ResourceContentHash(-1555724404)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_adeptus_nighthaunt: DrawableResource by lazy { DrawableResource("drawable:army_icon_adeptus_nighthaunt",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_adeptus_nighthaunt.webp", -1, -1),
        )) }

/**
 * Kotlin's lazy uses synchronized initialization by default. Two threads reading this property for
 * the first time at the same moment still receive the same object. Because the delegate belongs to
 * a top-level property, the instance stays reachable for as long as the class holding this file is
 * loaded.
 */
@delegate:ResourceContentHash(-24035592)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_adeptus_skaven: DrawableResource by lazy { DrawableResource("drawable:army_icon_adeptus_skaven",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_adeptus_skaven.webp", -1, -1),
        )) }

/**
 * Building the DrawableResource reads nothing from disk. It only records an id and a path string,
 * and the WebP bytes are fetched later by whatever resource reader consumes the item.
 */
@delegate:ResourceContentHash(-148985389)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_adeptus_sylvaneth: DrawableResource by lazy { DrawableResource("drawable:army_icon_adeptus_sylvaneth",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_adeptus_sylvaneth.webp", -1, -1),
        )) }

/**
 * This PNG and the XML declared first in the file are separate resources with separate ids and
 * files. Switching a screen between them means referencing a different property, not adding a
 * qualifier to one resource.
 */
@delegate:ResourceContentHash(-987236939)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_aeldari: DrawableResource by lazy { DrawableResource("drawable:army_icon_aeldari",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_aeldari.png", -1, -1),
        )) }

/**
 * The setOf call holds exactly one item, and the trailing comma inside it is legal Kotlin.
 * Offering a variant, such as a different density or theme, would take a second ResourceItem with
 * a non-empty qualifier set. With only this one unqualified item, there is nothing for the library
 * to choose between.
 */
@delegate:ResourceContentHash(-1030202385)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_astra_militarum: DrawableResource by lazy { DrawableResource("drawable:army_icon_astra_militarum",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_astra_militarum.png", -1, -1),
        )) }

/**
 * Each file stem is reused verbatim as a Kotlin identifier, and every stem here uses only
 * lowercase letters, digits and underscores. A file whose stem contained a hyphen or began with a
 * digit could not be declared in this form without backticks.
 */
@delegate:ResourceContentHash(-1142359947)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_beasts_of_chaos: DrawableResource by lazy { DrawableResource("drawable:army_icon_beasts_of_chaos",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_beasts_of_chaos.webp", -1, -1),
        )) }

/**
 * Worked path for this entry: MD + "drawable/army_icon_black_rider.png" gives
 * "composeResources/forces.forcescore.generated.resources/drawable/army_icon_black_rider.png". The
 * id is "drawable:army_icon_black_rider".
 */
@delegate:ResourceContentHash(-1327085374)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_black_rider: DrawableResource by lazy { DrawableResource("drawable:army_icon_black_rider",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_black_rider.png", -1, -1),
        )) }

@delegate:ResourceContentHash(-684824807)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_blades_of_khorne: DrawableResource by lazy { DrawableResource("drawable:army_icon_blades_of_khorne",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_blades_of_khorne.webp", -1, -1),
        )) }

/**
 * Properties are listed in ascending order of name, and the collector's puts follow the same
 * order. Comparing the two lists side by side is the quickest way to spot a property that was
 * added without a matching put.
 */
@delegate:ResourceContentHash(1462478287)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_chaos_daemons: DrawableResource by lazy { DrawableResource("drawable:army_icon_chaos_daemons",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_chaos_daemons.png", -1, -1),
        )) }

@delegate:ResourceContentHash(2009630830)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_chaos_knight: DrawableResource by lazy { DrawableResource("drawable:army_icon_chaos_knight",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_chaos_knight.webp", -1, -1),
        )) }

/**
 * As with the other WebP entries, nothing in the property's type shows the format. Both PNG and
 * WebP icons are exposed as the same DrawableResource type, so callers treat them the same way.
 */
@delegate:ResourceContentHash(-740108767)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_chaos_marauders: DrawableResource by lazy { DrawableResource("drawable:army_icon_chaos_marauders",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_chaos_marauders.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(695787666)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_chaos_space_marine: DrawableResource by lazy { DrawableResource("drawable:army_icon_chaos_space_marine",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_chaos_space_marine.webp", -1, -1),
        )) }

/**
 * This army icon and factions_order_cities_of_sigmar further down are distinct resources in
 * different formats, WebP here and XML there. Choosing one over the other is done by property name
 * alone.
 */
@delegate:ResourceContentHash(-2126096584)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_cities_of_sigmar: DrawableResource by lazy { DrawableResource("drawable:army_icon_cities_of_sigmar",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_cities_of_sigmar.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(1968157080)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_daughters_of_khaine: DrawableResource by lazy { DrawableResource("drawable:army_icon_daughters_of_khaine",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_daughters_of_khaine.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(-499942929)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_disciples_of_tzeentch: DrawableResource by lazy { DrawableResource("drawable:army_icon_disciples_of_tzeentch",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_disciples_of_tzeentch.webp", -1, -1),
        )) }

/**
 * Worked id for this entry: "drawable:" + "army_icon_dragon" gives "drawable:army_icon_dragon",
 * and the collector stores it under the key "army_icon_dragon".
 */
@delegate:ResourceContentHash(2098144154)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_dragon: DrawableResource by lazy { DrawableResource("drawable:army_icon_dragon",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_dragon.png", -1, -1),
        )) }

@delegate:ResourceContentHash(-661706391)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_drukhari: DrawableResource by lazy { DrawableResource("drawable:army_icon_drukhari",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_drukhari.png", -1, -1),
        )) }

@delegate:ResourceContentHash(-1408554790)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_dwarves: DrawableResource by lazy { DrawableResource("drawable:army_icon_dwarves",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_dwarves.png", -1, -1),
        )) }

@delegate:ResourceContentHash(1706550867)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_eagle: DrawableResource by lazy { DrawableResource("drawable:army_icon_eagle",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_eagle.png", -1, -1),
        )) }

@delegate:ResourceContentHash(-1554749898)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_elf: DrawableResource by lazy { DrawableResource("drawable:army_icon_elf",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_elf.png", -1, -1),
        )) }

/**
 * If the property name, the id string and the file stem stop matching, nothing checks them against
 * each other. The property would still compile and build a resource, but its id or path would no
 * longer follow the rule the rest of the file keeps.
 */
@delegate:ResourceContentHash(635033056)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_fellowship: DrawableResource by lazy { DrawableResource("drawable:army_icon_fellowship",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_fellowship.png", -1, -1),
        )) }

@delegate:ResourceContentHash(2060469477)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_flesheater_courts: DrawableResource by lazy { DrawableResource("drawable:army_icon_flesheater_courts",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_flesheater_courts.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(-990495589)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_fyreslayers: DrawableResource by lazy { DrawableResource("drawable:army_icon_fyreslayers",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_fyreslayers.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(-1093911598)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_genestealer_cults: DrawableResource by lazy { DrawableResource("drawable:army_icon_genestealer_cults",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_genestealer_cults.png", -1, -1),
        )) }

@delegate:ResourceContentHash(-82588377)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_gloomspite_gitz: DrawableResource by lazy { DrawableResource("drawable:army_icon_gloomspite_gitz",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_gloomspite_gitz.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(884176734)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_gondor: DrawableResource by lazy { DrawableResource("drawable:army_icon_gondor",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_gondor.png", -1, -1),
        )) }

/**
 * Only the path literal carries the format. Converting this WebP file to PNG means changing the
 * extension in this string and nothing else in the declaration.
 */
@delegate:ResourceContentHash(-433608110)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_grey_knights: DrawableResource by lazy { DrawableResource("drawable:army_icon_grey_knights",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_grey_knights.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(-939075644)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_hedonites_of_slaanesh: DrawableResource by lazy { DrawableResource("drawable:army_icon_hedonites_of_slaanesh",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_hedonites_of_slaanesh.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(1679597782)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_helsmiths_of_hashut: DrawableResource by lazy { DrawableResource("drawable:army_icon_helsmiths_of_hashut",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_helsmiths_of_hashut.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(-1829711414)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_hobbit: DrawableResource by lazy { DrawableResource("drawable:army_icon_hobbit",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_hobbit.png", -1, -1),
        )) }

@delegate:ResourceContentHash(-887388210)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_human: DrawableResource by lazy { DrawableResource("drawable:army_icon_human",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_human.png", -1, -1),
        )) }

/**
 * The properties have no visibility modifier, so they are public from this file's side. The
 * collector below is internal and also marked as requiring opt-in, so individual drawables can be
 * referenced more widely than the bulk registration.
 */
@delegate:ResourceContentHash(15439112)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_idoneth_deepkin: DrawableResource by lazy { DrawableResource("drawable:army_icon_idoneth_deepkin",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_idoneth_deepkin.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(325167922)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_imperial_knights: DrawableResource by lazy { DrawableResource("drawable:army_icon_imperial_knights",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_imperial_knights.png", -1, -1),
        )) }

@delegate:ResourceContentHash(-371362639)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_imperial_navy: DrawableResource by lazy { DrawableResource("drawable:army_icon_imperial_navy",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_imperial_navy.png", -1, -1),
        )) }

@delegate:ResourceContentHash(-1437955600)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_inquisition: DrawableResource by lazy { DrawableResource("drawable:army_icon_inquisition",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_inquisition.png", -1, -1),
        )) }

@delegate:ResourceContentHash(-1611264534)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_kharadron_overlords: DrawableResource by lazy { DrawableResource("drawable:army_icon_kharadron_overlords",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_kharadron_overlords.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(-719264615)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_kroot: DrawableResource by lazy { DrawableResource("drawable:army_icon_kroot",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_kroot.png", -1, -1),
        )) }

@delegate:ResourceContentHash(125005782)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_leagues_of_votann: DrawableResource by lazy { DrawableResource("drawable:army_icon_leagues_of_votann",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_leagues_of_votann.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(758894543)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_lumineth_realmlords: DrawableResource by lazy { DrawableResource("drawable:army_icon_lumineth_realmlords",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_lumineth_realmlords.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(-1135005755)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_maggotkin_of_nurgle: DrawableResource by lazy { DrawableResource("drawable:army_icon_maggotkin_of_nurgle",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_maggotkin_of_nurgle.webp", -1, -1),
        )) }

/**
 * Reading Res.drawable.army_icon_necrons is the whole cost of obtaining this resource. The first
 * read runs the lazy block once, and every later read returns the cached instance.
 */
@delegate:ResourceContentHash(1038394675)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_necrons: DrawableResource by lazy { DrawableResource("drawable:army_icon_necrons",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_necrons.png", -1, -1),
        )) }

@delegate:ResourceContentHash(-171567465)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_ogor_mawtribes: DrawableResource by lazy { DrawableResource("drawable:army_icon_ogor_mawtribes",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_ogor_mawtribes.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(651128662)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_orc: DrawableResource by lazy { DrawableResource("drawable:army_icon_orc",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_orc.png", -1, -1),
        )) }

@delegate:ResourceContentHash(771412941)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_orks: DrawableResource by lazy { DrawableResource("drawable:army_icon_orks",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_orks.png", -1, -1),
        )) }

@delegate:ResourceContentHash(1956087383)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_orruk_warclans: DrawableResource by lazy { DrawableResource("drawable:army_icon_orruk_warclans",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_orruk_warclans.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(474346574)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_ossiarch_bonereapers: DrawableResource by lazy { DrawableResource("drawable:army_icon_ossiarch_bonereapers",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_ossiarch_bonereapers.webp", -1, -1),
        )) }

/**
 * The army_icon_ entries mix PNG and WebP in no pattern that follows from the name. The path
 * string is the only reliable source of the format.
 */
@delegate:ResourceContentHash(-192720209)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_protoss: DrawableResource by lazy { DrawableResource("drawable:army_icon_protoss",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_protoss.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(2032319877)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_seraphon: DrawableResource by lazy { DrawableResource("drawable:army_icon_seraphon",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_seraphon.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(1728245642)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_sisters_of_battle: DrawableResource by lazy { DrawableResource("drawable:army_icon_sisters_of_battle",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_sisters_of_battle.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(-1417435674)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_sons_of_behemat: DrawableResource by lazy { DrawableResource("drawable:army_icon_sons_of_behemat",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_sons_of_behemat.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(2139222533)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_soulblight_gravelords: DrawableResource by lazy { DrawableResource("drawable:army_icon_soulblight_gravelords",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_soulblight_gravelords.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(1033761257)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_spider: DrawableResource by lazy { DrawableResource("drawable:army_icon_spider",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_spider.png", -1, -1),
        )) }

@delegate:ResourceContentHash(547349498)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_stormcast_eternals: DrawableResource by lazy { DrawableResource("drawable:army_icon_stormcast_eternals",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_stormcast_eternals.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(-1692050426)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_tau_empire: DrawableResource by lazy { DrawableResource("drawable:army_icon_tau_empire",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_tau_empire.png", -1, -1),
        )) }

/**
 * Worked path: MD + "drawable/army_icon_terran.webp" gives
 * "composeResources/forces.forcescore.generated.resources/drawable/army_icon_terran.webp".
 */
@delegate:ResourceContentHash(-467570889)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_terran: DrawableResource by lazy { DrawableResource("drawable:army_icon_terran",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_terran.webp", -1, -1),
        )) }

@delegate:ResourceContentHash(1332874508)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_troll: DrawableResource by lazy { DrawableResource("drawable:army_icon_troll",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_troll.png", -1, -1),
        )) }

@delegate:ResourceContentHash(2034360142)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_tyranids: DrawableResource by lazy { DrawableResource("drawable:army_icon_tyranids",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_tyranids.png", -1, -1),
        )) }

@delegate:ResourceContentHash(-590044371)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_wolf: DrawableResource by lazy { DrawableResource("drawable:army_icon_wolf",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_wolf.png", -1, -1),
        )) }

@delegate:ResourceContentHash(-1104147960)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_wraith: DrawableResource by lazy { DrawableResource("drawable:army_icon_wraith",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_wraith.png", -1, -1),
        )) }

/**
 * This is the last army_icon_ entry in name order. Everything after it starts with bolter_,
 * factions_ or fighters_, and all of those point at .xml files.
 */
@delegate:ResourceContentHash(1109757586)
@OptIn(InternalResourceApi::class)
val Res.drawable.army_icon_zerg: DrawableResource by lazy { DrawableResource("drawable:army_icon_zerg",
            setOf(ResourceItem(emptySet(),"${MD}drawable/army_icon_zerg.webp", -1, -1),
        )) }

/**
 * Paths ending in .xml are loaded by painterResource as vector XML rather than decoded as bitmap
 * bytes. The file content must therefore be vector markup. The digits in bolter_mkv_02 pass
 * unchanged into the id, the key and the path.
 */
@delegate:ResourceContentHash(429316833)
@OptIn(InternalResourceApi::class)
val Res.drawable.bolter_mkv_02: DrawableResource by lazy { DrawableResource("drawable:bolter_mkv_02",
            setOf(ResourceItem(emptySet(),"${MD}drawable/bolter_mkv_02.xml", -1, -1),
        )) }

/**
 * The nine factions_ entries, from here through factions_order_sylvaneth, all point at .xml files.
 * As vectors, they scale to any display size without separate density variants, which fits the
 * single unqualified item each one declares.
 */
@delegate:ResourceContentHash(-1150223842)
@OptIn(InternalResourceApi::class)
val Res.drawable.factions_chaos_khorne_bloodbound: DrawableResource by lazy { DrawableResource("drawable:factions_chaos_khorne_bloodbound",
            setOf(ResourceItem(emptySet(),"${MD}drawable/factions_chaos_khorne_bloodbound.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(1544163287)
@OptIn(InternalResourceApi::class)
val Res.drawable.factions_chaos_khorne_daemons: DrawableResource by lazy { DrawableResource("drawable:factions_chaos_khorne_daemons",
            setOf(ResourceItem(emptySet(),"${MD}drawable/factions_chaos_khorne_daemons.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(-502149839)
@OptIn(InternalResourceApi::class)
val Res.drawable.factions_chaos_nurgle_daemons: DrawableResource by lazy { DrawableResource("drawable:factions_chaos_nurgle_daemons",
            setOf(ResourceItem(emptySet(),"${MD}drawable/factions_chaos_nurgle_daemons.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(-537470907)
@OptIn(InternalResourceApi::class)
val Res.drawable.factions_chaos_slaanesh_daemons: DrawableResource by lazy { DrawableResource("drawable:factions_chaos_slaanesh_daemons",
            setOf(ResourceItem(emptySet(),"${MD}drawable/factions_chaos_slaanesh_daemons.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(1264451452)
@OptIn(InternalResourceApi::class)
val Res.drawable.factions_chaos_tzeentch_daemons: DrawableResource by lazy { DrawableResource("drawable:factions_chaos_tzeentch_daemons",
            setOf(ResourceItem(emptySet(),"${MD}drawable/factions_chaos_tzeentch_daemons.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(1487033264)
@OptIn(InternalResourceApi::class)
val Res.drawable.factions_death_nighthaunt: DrawableResource by lazy { DrawableResource("drawable:factions_death_nighthaunt",
            setOf(ResourceItem(emptySet(),"${MD}drawable/factions_death_nighthaunt.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(78474697)
@OptIn(InternalResourceApi::class)
val Res.drawable.factions_destruction_bonesplitterz: DrawableResource by lazy { DrawableResource("drawable:factions_destruction_bonesplitterz",
            setOf(ResourceItem(emptySet(),"${MD}drawable/factions_destruction_bonesplitterz.xml", -1, -1),
        )) }

/**
 * Worked id: "drawable:factions_order_cities_of_sigmar", stored by the collector under the key
 * "factions_order_cities_of_sigmar". This does not collide with "army_icon_cities_of_sigmar"
 * because the full names differ.
 */
@delegate:ResourceContentHash(1763776474)
@OptIn(InternalResourceApi::class)
val Res.drawable.factions_order_cities_of_sigmar: DrawableResource by lazy { DrawableResource("drawable:factions_order_cities_of_sigmar",
            setOf(ResourceItem(emptySet(),"${MD}drawable/factions_order_cities_of_sigmar.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(-440387275)
@OptIn(InternalResourceApi::class)
val Res.drawable.factions_order_sylvaneth: DrawableResource by lazy { DrawableResource("drawable:factions_order_sylvaneth",
            setOf(ResourceItem(emptySet(),"${MD}drawable/factions_order_sylvaneth.xml", -1, -1),
        )) }

/**
 * The 25 fighters_ entries, from here through fighters_warrior, all use XML files and follow the
 * same shape as the factions_ group.
 */
@delegate:ResourceContentHash(-284770988)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_agile: DrawableResource by lazy { DrawableResource("drawable:fighters_agile",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_agile.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(1624253756)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_ally: DrawableResource by lazy { DrawableResource("drawable:fighters_ally",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_ally.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(32191179)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_beast: DrawableResource by lazy { DrawableResource("drawable:fighters_beast",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_beast.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(1811585435)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_berserker: DrawableResource by lazy { DrawableResource("drawable:fighters_berserker",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_berserker.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(-121364080)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_brute: DrawableResource by lazy { DrawableResource("drawable:fighters_brute",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_brute.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(-1622049653)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_bulwark: DrawableResource by lazy { DrawableResource("drawable:fighters_bulwark",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_bulwark.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(957466089)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_champion: DrawableResource by lazy { DrawableResource("drawable:fighters_champion",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_champion.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(-1012022344)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_destroyer: DrawableResource by lazy { DrawableResource("drawable:fighters_destroyer",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_destroyer.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(607475345)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_elite: DrawableResource by lazy { DrawableResource("drawable:fighters_elite",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_elite.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(-594399575)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_ferocious: DrawableResource by lazy { DrawableResource("drawable:fighters_ferocious",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_ferocious.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(-1130288698)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_fly: DrawableResource by lazy { DrawableResource("drawable:fighters_fly",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_fly.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(-813749776)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_frenzied: DrawableResource by lazy { DrawableResource("drawable:fighters_frenzied",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_frenzied.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(-2096224742)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_gargantuan: DrawableResource by lazy { DrawableResource("drawable:fighters_gargantuan",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_gargantuan.xml", -1, -1),
        )) }

/**
 * Multi-word stems such as icon_bearer keep their inner underscore. The property name, id and file
 * name all read fighters_icon_bearer with no change of case or separators.
 */
@delegate:ResourceContentHash(-1289785422)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_icon_bearer: DrawableResource by lazy { DrawableResource("drawable:fighters_icon_bearer",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_icon_bearer.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(1289784344)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_leader: DrawableResource by lazy { DrawableResource("drawable:fighters_leader",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_leader.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(-1140406295)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_minion: DrawableResource by lazy { DrawableResource("drawable:fighters_minion",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_minion.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(1097126261)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_mount: DrawableResource by lazy { DrawableResource("drawable:fighters_mount",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_mount.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(-1597663886)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_mystic: DrawableResource by lazy { DrawableResource("drawable:fighters_mystic",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_mystic.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(910134878)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_priest: DrawableResource by lazy { DrawableResource("drawable:fighters_priest",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_priest.xml", -1, -1),
        )) }

/**
 * Worked path: MD + "drawable/fighters_scout.xml" gives
 * "composeResources/forces.forcescore.generated.resources/drawable/fighters_scout.xml". The .xml
 * ending sends it down the vector loading route.
 */
@delegate:ResourceContentHash(-1527464782)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_scout: DrawableResource by lazy { DrawableResource("drawable:fighters_scout",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_scout.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(242109682)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_sentience: DrawableResource by lazy { DrawableResource("drawable:fighters_sentience",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_sentience.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(908028382)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_terrifying: DrawableResource by lazy { DrawableResource("drawable:fighters_terrifying",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_terrifying.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(1918922325)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_thrall: DrawableResource by lazy { DrawableResource("drawable:fighters_thrall",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_thrall.xml", -1, -1),
        )) }

@delegate:ResourceContentHash(-1574964934)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_trapper: DrawableResource by lazy { DrawableResource("drawable:fighters_trapper",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_trapper.xml", -1, -1),
        )) }

/**
 * Last of the 100 property declarations. A new drawable added after it also needs a matching put
 * at the end of the collector, or it will be usable only by direct reference.
 */
@delegate:ResourceContentHash(989132148)
@OptIn(InternalResourceApi::class)
val Res.drawable.fighters_warrior: DrawableResource by lazy { DrawableResource("drawable:fighters_warrior",
            setOf(ResourceItem(emptySet(),"${MD}drawable/fighters_warrior.xml", -1, -1),
        )) }

/**
 * The annotation makes this function itself require opt-in, whereas the properties only opt in.
 * Together with internal visibility, this limits it to callers in this module that opt in. It
 * mutates the given map and returns nothing, storing each of the 100 properties under its bare
 * name without the "drawable:" prefix. Map.put replaces any value already held under the same key,
 * so entries the caller placed earlier under these names are overwritten. The 100 keys written
 * here are all distinct, so none replaces another.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key is the resource id with its "drawable:" prefix removed. A lookup in the filled map
  // must therefore use "aeldari__eldar__eye_of_asuryan__gods_", not
  // "drawable:aeldari__eldar__eye_of_asuryan__gods_".
  map.put("aeldari__eldar__eye_of_asuryan__gods_", Res.drawable.aeldari__eldar__eye_of_asuryan__gods_)
  // If nothing has read app_icon before, this is where its lazy block runs. The map then holds the
  // same instance that later direct reads of the property return.
  map.put("app_icon", Res.drawable.app_icon)
  map.put("army_icon_adeptus_astartes", Res.drawable.army_icon_adeptus_astartes)
  map.put("army_icon_adeptus_custodes", Res.drawable.army_icon_adeptus_custodes)
  map.put("army_icon_adeptus_mechanicus", Res.drawable.army_icon_adeptus_mechanicus)
  map.put("army_icon_adeptus_nighthaunt", Res.drawable.army_icon_adeptus_nighthaunt)
  map.put("army_icon_adeptus_skaven", Res.drawable.army_icon_adeptus_skaven)
  map.put("army_icon_adeptus_sylvaneth", Res.drawable.army_icon_adeptus_sylvaneth)
  // The PNG aeldari icon goes in under "army_icon_aeldari", separate from the XML one stored two
  // lines up. Both remain reachable by their own keys.
  map.put("army_icon_aeldari", Res.drawable.army_icon_aeldari)
  map.put("army_icon_astra_militarum", Res.drawable.army_icon_astra_militarum)
  map.put("army_icon_beasts_of_chaos", Res.drawable.army_icon_beasts_of_chaos)
  map.put("army_icon_black_rider", Res.drawable.army_icon_black_rider)
  map.put("army_icon_blades_of_khorne", Res.drawable.army_icon_blades_of_khorne)
  map.put("army_icon_chaos_daemons", Res.drawable.army_icon_chaos_daemons)
  map.put("army_icon_chaos_knight", Res.drawable.army_icon_chaos_knight)
  map.put("army_icon_chaos_marauders", Res.drawable.army_icon_chaos_marauders)
  map.put("army_icon_chaos_space_marine", Res.drawable.army_icon_chaos_space_marine)
  // "army_icon_cities_of_sigmar" and "factions_order_cities_of_sigmar" are distinct keys, so both
  // the WebP icon and the XML icon end up in the map.
  map.put("army_icon_cities_of_sigmar", Res.drawable.army_icon_cities_of_sigmar)
  map.put("army_icon_daughters_of_khaine", Res.drawable.army_icon_daughters_of_khaine)
  map.put("army_icon_disciples_of_tzeentch", Res.drawable.army_icon_disciples_of_tzeentch)
  map.put("army_icon_dragon", Res.drawable.army_icon_dragon)
  map.put("army_icon_drukhari", Res.drawable.army_icon_drukhari)
  map.put("army_icon_dwarves", Res.drawable.army_icon_dwarves)
  map.put("army_icon_eagle", Res.drawable.army_icon_eagle)
  map.put("army_icon_elf", Res.drawable.army_icon_elf)
  map.put("army_icon_fellowship", Res.drawable.army_icon_fellowship)
  map.put("army_icon_flesheater_courts", Res.drawable.army_icon_flesheater_courts)
  map.put("army_icon_fyreslayers", Res.drawable.army_icon_fyreslayers)
  map.put("army_icon_genestealer_cults", Res.drawable.army_icon_genestealer_cults)
  map.put("army_icon_gloomspite_gitz", Res.drawable.army_icon_gloomspite_gitz)
  map.put("army_icon_gondor", Res.drawable.army_icon_gondor)
  map.put("army_icon_grey_knights", Res.drawable.army_icon_grey_knights)
  map.put("army_icon_hedonites_of_slaanesh", Res.drawable.army_icon_hedonites_of_slaanesh)
  map.put("army_icon_helsmiths_of_hashut", Res.drawable.army_icon_helsmiths_of_hashut)
  map.put("army_icon_hobbit", Res.drawable.army_icon_hobbit)
  map.put("army_icon_human", Res.drawable.army_icon_human)
  map.put("army_icon_idoneth_deepkin", Res.drawable.army_icon_idoneth_deepkin)
  map.put("army_icon_imperial_knights", Res.drawable.army_icon_imperial_knights)
  map.put("army_icon_imperial_navy", Res.drawable.army_icon_imperial_navy)
  map.put("army_icon_inquisition", Res.drawable.army_icon_inquisition)
  map.put("army_icon_kharadron_overlords", Res.drawable.army_icon_kharadron_overlords)
  map.put("army_icon_kroot", Res.drawable.army_icon_kroot)
  map.put("army_icon_leagues_of_votann", Res.drawable.army_icon_leagues_of_votann)
  map.put("army_icon_lumineth_realmlords", Res.drawable.army_icon_lumineth_realmlords)
  map.put("army_icon_maggotkin_of_nurgle", Res.drawable.army_icon_maggotkin_of_nurgle)
  map.put("army_icon_necrons", Res.drawable.army_icon_necrons)
  map.put("army_icon_ogor_mawtribes", Res.drawable.army_icon_ogor_mawtribes)
  map.put("army_icon_orc", Res.drawable.army_icon_orc)
  map.put("army_icon_orks", Res.drawable.army_icon_orks)
  map.put("army_icon_orruk_warclans", Res.drawable.army_icon_orruk_warclans)
  map.put("army_icon_ossiarch_bonereapers", Res.drawable.army_icon_ossiarch_bonereapers)
  map.put("army_icon_protoss", Res.drawable.army_icon_protoss)
  map.put("army_icon_seraphon", Res.drawable.army_icon_seraphon)
  map.put("army_icon_sisters_of_battle", Res.drawable.army_icon_sisters_of_battle)
  map.put("army_icon_sons_of_behemat", Res.drawable.army_icon_sons_of_behemat)
  map.put("army_icon_soulblight_gravelords", Res.drawable.army_icon_soulblight_gravelords)
  map.put("army_icon_spider", Res.drawable.army_icon_spider)
  map.put("army_icon_stormcast_eternals", Res.drawable.army_icon_stormcast_eternals)
  map.put("army_icon_tau_empire", Res.drawable.army_icon_tau_empire)
  map.put("army_icon_terran", Res.drawable.army_icon_terran)
  map.put("army_icon_troll", Res.drawable.army_icon_troll)
  map.put("army_icon_tyranids", Res.drawable.army_icon_tyranids)
  map.put("army_icon_wolf", Res.drawable.army_icon_wolf)
  map.put("army_icon_wraith", Res.drawable.army_icon_wraith)
  map.put("army_icon_zerg", Res.drawable.army_icon_zerg)
  // The first XML entry after the army icons. From here to the end, every value stored points at a
  // .xml path.
  map.put("bolter_mkv_02", Res.drawable.bolter_mkv_02)
  map.put("factions_chaos_khorne_bloodbound", Res.drawable.factions_chaos_khorne_bloodbound)
  map.put("factions_chaos_khorne_daemons", Res.drawable.factions_chaos_khorne_daemons)
  map.put("factions_chaos_nurgle_daemons", Res.drawable.factions_chaos_nurgle_daemons)
  map.put("factions_chaos_slaanesh_daemons", Res.drawable.factions_chaos_slaanesh_daemons)
  map.put("factions_chaos_tzeentch_daemons", Res.drawable.factions_chaos_tzeentch_daemons)
  map.put("factions_death_nighthaunt", Res.drawable.factions_death_nighthaunt)
  map.put("factions_destruction_bonesplitterz", Res.drawable.factions_destruction_bonesplitterz)
  map.put("factions_order_cities_of_sigmar", Res.drawable.factions_order_cities_of_sigmar)
  map.put("factions_order_sylvaneth", Res.drawable.factions_order_sylvaneth)
  // The fighters_ puts begin here and run in the same name order as their property declarations,
  // 25 entries in all.
  map.put("fighters_agile", Res.drawable.fighters_agile)
  map.put("fighters_ally", Res.drawable.fighters_ally)
  map.put("fighters_beast", Res.drawable.fighters_beast)
  map.put("fighters_berserker", Res.drawable.fighters_berserker)
  map.put("fighters_brute", Res.drawable.fighters_brute)
  map.put("fighters_bulwark", Res.drawable.fighters_bulwark)
  map.put("fighters_champion", Res.drawable.fighters_champion)
  map.put("fighters_destroyer", Res.drawable.fighters_destroyer)
  map.put("fighters_elite", Res.drawable.fighters_elite)
  map.put("fighters_ferocious", Res.drawable.fighters_ferocious)
  map.put("fighters_fly", Res.drawable.fighters_fly)
  map.put("fighters_frenzied", Res.drawable.fighters_frenzied)
  map.put("fighters_gargantuan", Res.drawable.fighters_gargantuan)
  map.put("fighters_icon_bearer", Res.drawable.fighters_icon_bearer)
  map.put("fighters_leader", Res.drawable.fighters_leader)
  map.put("fighters_minion", Res.drawable.fighters_minion)
  map.put("fighters_mount", Res.drawable.fighters_mount)
  map.put("fighters_mystic", Res.drawable.fighters_mystic)
  map.put("fighters_priest", Res.drawable.fighters_priest)
  map.put("fighters_scout", Res.drawable.fighters_scout)
  map.put("fighters_sentience", Res.drawable.fighters_sentience)
  map.put("fighters_terrifying", Res.drawable.fighters_terrifying)
  map.put("fighters_thrall", Res.drawable.fighters_thrall)
  map.put("fighters_trapper", Res.drawable.fighters_trapper)
  // After this line the map holds one entry for each property declared above. Any property added
  // above without a matching put would still work when read directly but would be absent from this
  // map.
  map.put("fighters_warrior", Res.drawable.fighters_warrior)
}
