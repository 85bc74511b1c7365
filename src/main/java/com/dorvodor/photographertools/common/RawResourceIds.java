/*
 * Holds a fixed table of int identifiers, one public static final field per name, so other code
 * can use a readable name instead of a bare number. There are no methods and no instance state, so
 * nothing can change once the class has been initialized. Most fields get their value right where
 * they are declared. Six are declared without a value and are set by the static block at the end.
 * Taken together, the values climb by one from 2131820544 to 2131821158, and every number in that
 * range is used once.
 */
package com.dorvodor.photographertools.common;

/**
 * Declared abstract so that it cannot be instantiated with new, since every member is static. It
 * works as a plain namespace of constants: callers read fields such as
 * RawResourceIds.joda_europe_london and never hold an instance.
 */
public abstract class RawResourceIds {
    /**
     * The amu_ group comes first. Its values stay inside 2131820544 to 2131820563, but they do not
     * follow the declaration order exactly. Code that relies on the numbers should look each one
     * up by name, not by its position in this list.
     */
    final static public int amu_basic_folder = 2131820545;
    final static public int amu_basic_placemark = 2131820546;
    /**
     * Holds the lowest value in the table, 2131820544. It is declared third but sorts before
     * amu_basic_folder (2131820545) and amu_basic_placemark (2131820546).
     */
    final static public int amu_ballon_gx_prefix = 2131820544;
    final static public int amu_cdata = 2131820547;
    final static public int amu_default_balloon = 2131820548;
    final static public int amu_document_nest = 2131820549;
    final static public int amu_draw_order_ground_overlay = 2131820550;
    final static public int amu_extended_data = 2131820551;
    /**
     * This entry and the next are swapped against declaration order: amu_ground_overlay_color
     * holds 2131820553 and amu_ground_overlay holds 2131820552. Each value is still used only
     * once.
     */
    final static public int amu_ground_overlay_color = 2131820553;
    final static public int amu_ground_overlay = 2131820552;
    final static public int amu_inline_style = 2131820554;
    final static public int amu_multigeometry_placemarks = 2131820555;
    final static public int amu_multiple_placemarks = 2131820556;
    final static public int amu_nested_folders = 2131820557;
    final static public int amu_nested_multigeometry = 2131820558;
    /**
     * Another swapped pair: amu_poly_style_boolean_numeric holds 2131820560 and the following
     * amu_poly_style_boolean_alpha holds 2131820559. After this pair the table returns to one
     * value per line in declaration order.
     */
    final static public int amu_poly_style_boolean_numeric = 2131820560;
    final static public int amu_poly_style_boolean_alpha = 2131820559;
    final static public int amu_unknwown_folder = 2131820561;
    final static public int amu_unsupported = 2131820562;
    final static public int amu_visibility_ground_overlay = 2131820563;
    /**
     * Starting here, each declared field holds a value one greater than the field before it,
     * including the blank finals set in the static block. For example, asteroids is 2131820564,
     * the unset beep_01 and beep_02 get 2131820565 and 2131820566, and censor_beep continues at
     * 2131820567.
     */
    final public static int asteroids = 2131820564;
    /**
     * Blank final: no value is given here, and the static block below assigns it exactly once.
     * Because of that, it is not a compile-time constant. Other classes read it at run time
     * instead of having the number copied into them, and it cannot appear as a case label in a
     * switch.
     */
    final public static int beep_01;
    final public static int beep_02;
    /**
     * The two censor_ entries sit right after the two beep_ entries, at 2131820567 and 2131820568,
     * so the run of values has no gap.
     */
    final public static int censor_beep = 2131820567;
    final public static int censor_long_beep = 2131820568;
    final public static int comets = 2131820569;
    /**
     * These two keep entries hold 2131820570 and 2131820571. They are ordinary constants like the
     * rest, and nothing in this class reads them.
     */
    final public static int firebase_common_keep = 2131820570;
    final public static int firebase_crashlytics_keep = 2131820571;
    /**
     * The four harmonics_ entries run from 2131820572 to 2131820575 in the order declared (extra,
     * index, other, us), which is alphabetical by suffix.
     */
    final public static int harmonics_extra = 2131820572;
    final public static int harmonics_index = 2131820573;
    final public static int harmonics_other = 2131820574;
    final public static int harmonics_us = 2131820575;
    /**
     * This field and ign on the next line are both blank finals. The static block gives them
     * 2131820576 and 2131820577, which fill the gap between harmonics_us (2131820575) and
     * joda_africa_abidjan (2131820578).
     */
    final public static int hgt90;
    final public static int ign;
    /**
     * The joda_ entries make up the largest group, from 2131820578 here up to joda_zoneinfomap at
     * 2131821063. Inside the group each line adds one, so a field's value can be checked by
     * counting lines from this one. For example, joda_africa_cairo is 13 lines further down and
     * holds 2131820591.
     */
    final public static int joda_africa_abidjan = 2131820578;
    final public static int joda_africa_accra = 2131820579;
    final public static int joda_africa_addis_ababa = 2131820580;
    final public static int joda_africa_algiers = 2131820581;
    final public static int joda_africa_asmara = 2131820582;
    final public static int joda_africa_asmera = 2131820583;
    final public static int joda_africa_bamako = 2131820584;
    final public static int joda_africa_bangui = 2131820585;
    final public static int joda_africa_banjul = 2131820586;
    final public static int joda_africa_bissau = 2131820587;
    final public static int joda_africa_blantyre = 2131820588;
    final public static int joda_africa_brazzaville = 2131820589;
    final public static int joda_africa_bujumbura = 2131820590;
    final public static int joda_africa_cairo = 2131820591;
    final public static int joda_africa_casablanca = 2131820592;
    final public static int joda_africa_ceuta = 2131820593;
    final public static int joda_africa_conakry = 2131820594;
    final public static int joda_africa_dakar = 2131820595;
    final public static int joda_africa_dar_es_salaam = 2131820596;
    final public static int joda_africa_djibouti = 2131820597;
    final public static int joda_africa_douala = 2131820598;
    final public static int joda_africa_el_aaiun = 2131820599;
    final public static int joda_africa_freetown = 2131820600;
    final public static int joda_africa_gaborone = 2131820601;
    final public static int joda_africa_harare = 2131820602;
    final public static int joda_africa_johannesburg = 2131820603;
    final public static int joda_africa_juba = 2131820604;
    final public static int joda_africa_kampala = 2131820605;
    final public static int joda_africa_khartoum = 2131820606;
    final public static int joda_africa_kigali = 2131820607;
    final public static int joda_africa_kinshasa = 2131820608;
    final public static int joda_africa_lagos = 2131820609;
    final public static int joda_africa_libreville = 2131820610;
    final public static int joda_africa_lome = 2131820611;
    final public static int joda_africa_luanda = 2131820612;
    final public static int joda_africa_lubumbashi = 2131820613;
    final public static int joda_africa_lusaka = 2131820614;
    final public static int joda_africa_malabo = 2131820615;
    final public static int joda_africa_maputo = 2131820616;
    final public static int joda_africa_maseru = 2131820617;
    final public static int joda_africa_mbabane = 2131820618;
    final public static int joda_africa_mogadishu = 2131820619;
    final public static int joda_africa_monrovia = 2131820620;
    final public static int joda_africa_nairobi = 2131820621;
    final public static int joda_africa_ndjamena = 2131820622;
    final public static int joda_africa_niamey = 2131820623;
    final public static int joda_africa_nouakchott = 2131820624;
    final public static int joda_africa_ouagadougou = 2131820625;
    final public static int joda_africa_porto_novo = 2131820626;
    final public static int joda_africa_sao_tome = 2131820627;
    final public static int joda_africa_timbuktu = 2131820628;
    final public static int joda_africa_tripoli = 2131820629;
    final public static int joda_africa_tunis = 2131820630;
    final public static int joda_africa_windhoek = 2131820631;
    /**
     * The joda_america_ block starts at 2131820632, right after joda_africa_windhoek at
     * 2131820631. Nested names such as joda_america_argentina_buenos_aires are ordered as plain
     * strings along with the others in this block.
     */
    final public static int joda_america_adak = 2131820632;
    final public static int joda_america_anchorage = 2131820633;
    final public static int joda_america_anguilla = 2131820634;
    final public static int joda_america_antigua = 2131820635;
    final public static int joda_america_araguaina = 2131820636;
    final public static int joda_america_argentina_buenos_aires = 2131820637;
    final public static int joda_america_argentina_catamarca = 2131820638;
    final public static int joda_america_argentina_comodrivadavia = 2131820639;
    final public static int joda_america_argentina_cordoba = 2131820640;
    final public static int joda_america_argentina_jujuy = 2131820641;
    final public static int joda_america_argentina_la_rioja = 2131820642;
    final public static int joda_america_argentina_mendoza = 2131820643;
    final public static int joda_america_argentina_rio_gallegos = 2131820644;
    final public static int joda_america_argentina_salta = 2131820645;
    final public static int joda_america_argentina_san_juan = 2131820646;
    final public static int joda_america_argentina_san_luis = 2131820647;
    final public static int joda_america_argentina_tucuman = 2131820648;
    final public static int joda_america_argentina_ushuaia = 2131820649;
    final public static int joda_america_aruba = 2131820650;
    final public static int joda_america_asuncion = 2131820651;
    final public static int joda_america_atikokan = 2131820652;
    final public static int joda_america_bahia = 2131820653;
    final public static int joda_america_bahia_banderas = 2131820654;
    final public static int joda_america_barbados = 2131820655;
    final public static int joda_america_belem = 2131820656;
    final public static int joda_america_belize = 2131820657;
    final public static int joda_america_blanc_sablon = 2131820658;
    final public static int joda_america_boa_vista = 2131820659;
    final public static int joda_america_bogota = 2131820660;
    final public static int joda_america_boise = 2131820661;
    final public static int joda_america_cambridge_bay = 2131820662;
    final public static int joda_america_campo_grande = 2131820663;
    final public static int joda_america_cancun = 2131820664;
    final public static int joda_america_caracas = 2131820665;
    final public static int joda_america_cayenne = 2131820666;
    final public static int joda_america_cayman = 2131820667;
    final public static int joda_america_chicago = 2131820668;
    final public static int joda_america_chihuahua = 2131820669;
    final public static int joda_america_coral_harbour = 2131820670;
    final public static int joda_america_costa_rica = 2131820671;
    final public static int joda_america_creston = 2131820672;
    final public static int joda_america_cuiaba = 2131820673;
    final public static int joda_america_curacao = 2131820674;
    final public static int joda_america_danmarkshavn = 2131820675;
    final public static int joda_america_dawson = 2131820676;
    final public static int joda_america_dawson_creek = 2131820677;
    final public static int joda_america_denver = 2131820678;
    final public static int joda_america_detroit = 2131820679;
    final public static int joda_america_dominica = 2131820680;
    final public static int joda_america_edmonton = 2131820681;
    final public static int joda_america_eirunepe = 2131820682;
    final public static int joda_america_el_salvador = 2131820683;
    final public static int joda_america_ensenada = 2131820684;
    final public static int joda_america_fort_nelson = 2131820685;
    final public static int joda_america_fortaleza = 2131820686;
    final public static int joda_america_glace_bay = 2131820687;
    final public static int joda_america_goose_bay = 2131820688;
    final public static int joda_america_grand_turk = 2131820689;
    final public static int joda_america_grenada = 2131820690;
    final public static int joda_america_guadeloupe = 2131820691;
    final public static int joda_america_guatemala = 2131820692;
    final public static int joda_america_guayaquil = 2131820693;
    final public static int joda_america_guyana = 2131820694;
    final public static int joda_america_halifax = 2131820695;
    final public static int joda_america_havana = 2131820696;
    final public static int joda_america_hermosillo = 2131820697;
    /**
     * The eight joda_america_indiana_ entries run from 2131820698 to 2131820705, which shows the
     * one-per-line step holding across nested name parts.
     */
    final public static int joda_america_indiana_indianapolis = 2131820698;
    final public static int joda_america_indiana_knox = 2131820699;
    final public static int joda_america_indiana_marengo = 2131820700;
    final public static int joda_america_indiana_petersburg = 2131820701;
    final public static int joda_america_indiana_tell_city = 2131820702;
    final public static int joda_america_indiana_vevay = 2131820703;
    final public static int joda_america_indiana_vincennes = 2131820704;
    final public static int joda_america_indiana_winamac = 2131820705;
    final public static int joda_america_inuvik = 2131820706;
    final public static int joda_america_iqaluit = 2131820707;
    final public static int joda_america_jamaica = 2131820708;
    final public static int joda_america_juneau = 2131820709;
    final public static int joda_america_kentucky_louisville = 2131820710;
    final public static int joda_america_kentucky_monticello = 2131820711;
    final public static int joda_america_kralendijk = 2131820712;
    final public static int joda_america_la_paz = 2131820713;
    final public static int joda_america_lima = 2131820714;
    final public static int joda_america_los_angeles = 2131820715;
    final public static int joda_america_lower_princes = 2131820716;
    final public static int joda_america_maceio = 2131820717;
    final public static int joda_america_managua = 2131820718;
    final public static int joda_america_manaus = 2131820719;
    final public static int joda_america_marigot = 2131820720;
    final public static int joda_america_martinique = 2131820721;
    final public static int joda_america_matamoros = 2131820722;
    final public static int joda_america_mazatlan = 2131820723;
    final public static int joda_america_menominee = 2131820724;
    final public static int joda_america_merida = 2131820725;
    final public static int joda_america_metlakatla = 2131820726;
    final public static int joda_america_mexico_city = 2131820727;
    final public static int joda_america_miquelon = 2131820728;
    final public static int joda_america_moncton = 2131820729;
    final public static int joda_america_monterrey = 2131820730;
    final public static int joda_america_montevideo = 2131820731;
    final public static int joda_america_montreal = 2131820732;
    final public static int joda_america_montserrat = 2131820733;
    final public static int joda_america_nassau = 2131820734;
    final public static int joda_america_new_york = 2131820735;
    final public static int joda_america_nipigon = 2131820736;
    final public static int joda_america_nome = 2131820737;
    final public static int joda_america_noronha = 2131820738;
    final public static int joda_america_north_dakota_beulah = 2131820739;
    final public static int joda_america_north_dakota_center = 2131820740;
    final public static int joda_america_north_dakota_new_salem = 2131820741;
    final public static int joda_america_nuuk = 2131820742;
    final public static int joda_america_ojinaga = 2131820743;
    final public static int joda_america_panama = 2131820744;
    final public static int joda_america_pangnirtung = 2131820745;
    final public static int joda_america_paramaribo = 2131820746;
    final public static int joda_america_phoenix = 2131820747;
    final public static int joda_america_port_au_prince = 2131820748;
    final public static int joda_america_port_of_spain = 2131820749;
    final public static int joda_america_porto_velho = 2131820750;
    final public static int joda_america_puerto_rico = 2131820751;
    final public static int joda_america_punta_arenas = 2131820752;
    final public static int joda_america_rainy_river = 2131820753;
    final public static int joda_america_rankin_inlet = 2131820754;
    final public static int joda_america_recife = 2131820755;
    final public static int joda_america_regina = 2131820756;
    final public static int joda_america_resolute = 2131820757;
    final public static int joda_america_rio_branco = 2131820758;
    final public static int joda_america_rosario = 2131820759;
    final public static int joda_america_santarem = 2131820760;
    final public static int joda_america_santiago = 2131820761;
    final public static int joda_america_santo_domingo = 2131820762;
    final public static int joda_america_sao_paulo = 2131820763;
    final public static int joda_america_scoresbysund = 2131820764;
    final public static int joda_america_sitka = 2131820765;
    final public static int joda_america_st_barthelemy = 2131820766;
    final public static int joda_america_st_johns = 2131820767;
    final public static int joda_america_st_kitts = 2131820768;
    final public static int joda_america_st_lucia = 2131820769;
    final public static int joda_america_st_thomas = 2131820770;
    final public static int joda_america_st_vincent = 2131820771;
    final public static int joda_america_swift_current = 2131820772;
    final public static int joda_america_tegucigalpa = 2131820773;
    final public static int joda_america_thule = 2131820774;
    final public static int joda_america_thunder_bay = 2131820775;
    final public static int joda_america_tijuana = 2131820776;
    final public static int joda_america_toronto = 2131820777;
    final public static int joda_america_tortola = 2131820778;
    final public static int joda_america_vancouver = 2131820779;
    final public static int joda_america_whitehorse = 2131820780;
    final public static int joda_america_winnipeg = 2131820781;
    final public static int joda_america_yakutat = 2131820782;
    final public static int joda_america_yellowknife = 2131820783;
    /**
     * The joda_antarctica_ block covers 2131820784 to 2131820795. The single joda_arctic_ entry
     * follows at 2131820796, and joda_asia_ begins at 2131820797.
     */
    final public static int joda_antarctica_casey = 2131820784;
    final public static int joda_antarctica_davis = 2131820785;
    final public static int joda_antarctica_dumontdurville = 2131820786;
    final public static int joda_antarctica_macquarie = 2131820787;
    final public static int joda_antarctica_mawson = 2131820788;
    final public static int joda_antarctica_mcmurdo = 2131820789;
    final public static int joda_antarctica_palmer = 2131820790;
    final public static int joda_antarctica_rothera = 2131820791;
    final public static int joda_antarctica_south_pole = 2131820792;
    final public static int joda_antarctica_syowa = 2131820793;
    final public static int joda_antarctica_troll = 2131820794;
    final public static int joda_antarctica_vostok = 2131820795;
    final public static int joda_arctic_longyearbyen = 2131820796;
    /**
     * The joda_asia_ block runs from 2131820797 to joda_asia_yerevan at 2131820886, one line per
     * value with no gaps.
     */
    final public static int joda_asia_aden = 2131820797;
    final public static int joda_asia_almaty = 2131820798;
    final public static int joda_asia_amman = 2131820799;
    final public static int joda_asia_anadyr = 2131820800;
    final public static int joda_asia_aqtau = 2131820801;
    final public static int joda_asia_aqtobe = 2131820802;
    final public static int joda_asia_ashgabat = 2131820803;
    final public static int joda_asia_atyrau = 2131820804;
    final public static int joda_asia_baghdad = 2131820805;
    final public static int joda_asia_bahrain = 2131820806;
    final public static int joda_asia_baku = 2131820807;
    final public static int joda_asia_bangkok = 2131820808;
    final public static int joda_asia_barnaul = 2131820809;
    final public static int joda_asia_beirut = 2131820810;
    final public static int joda_asia_bishkek = 2131820811;
    final public static int joda_asia_brunei = 2131820812;
    final public static int joda_asia_chita = 2131820813;
    final public static int joda_asia_choibalsan = 2131820814;
    final public static int joda_asia_chongqing = 2131820815;
    final public static int joda_asia_chungking = 2131820816;
    final public static int joda_asia_colombo = 2131820817;
    final public static int joda_asia_damascus = 2131820818;
    final public static int joda_asia_dhaka = 2131820819;
    final public static int joda_asia_dili = 2131820820;
    final public static int joda_asia_dubai = 2131820821;
    final public static int joda_asia_dushanbe = 2131820822;
    final public static int joda_asia_famagusta = 2131820823;
    final public static int joda_asia_gaza = 2131820824;
    final public static int joda_asia_hanoi = 2131820825;
    final public static int joda_asia_harbin = 2131820826;
    final public static int joda_asia_hebron = 2131820827;
    final public static int joda_asia_ho_chi_minh = 2131820828;
    final public static int joda_asia_hong_kong = 2131820829;
    final public static int joda_asia_hovd = 2131820830;
    final public static int joda_asia_irkutsk = 2131820831;
    final public static int joda_asia_istanbul = 2131820832;
    final public static int joda_asia_jakarta = 2131820833;
    final public static int joda_asia_jayapura = 2131820834;
    final public static int joda_asia_jerusalem = 2131820835;
    final public static int joda_asia_kabul = 2131820836;
    final public static int joda_asia_kamchatka = 2131820837;
    final public static int joda_asia_karachi = 2131820838;
    final public static int joda_asia_kashgar = 2131820839;
    final public static int joda_asia_kathmandu = 2131820840;
    final public static int joda_asia_khandyga = 2131820841;
    final public static int joda_asia_kolkata = 2131820842;
    final public static int joda_asia_krasnoyarsk = 2131820843;
    final public static int joda_asia_kuala_lumpur = 2131820844;
    final public static int joda_asia_kuching = 2131820845;
    final public static int joda_asia_kuwait = 2131820846;
    final public static int joda_asia_macau = 2131820847;
    final public static int joda_asia_magadan = 2131820848;
    final public static int joda_asia_makassar = 2131820849;
    final public static int joda_asia_manila = 2131820850;
    final public static int joda_asia_muscat = 2131820851;
    final public static int joda_asia_nicosia = 2131820852;
    final public static int joda_asia_novokuznetsk = 2131820853;
    final public static int joda_asia_novosibirsk = 2131820854;
    final public static int joda_asia_omsk = 2131820855;
    final public static int joda_asia_oral = 2131820856;
    final public static int joda_asia_phnom_penh = 2131820857;
    final public static int joda_asia_pontianak = 2131820858;
    final public static int joda_asia_pyongyang = 2131820859;
    final public static int joda_asia_qatar = 2131820860;
    final public static int joda_asia_qostanay = 2131820861;
    final public static int joda_asia_qyzylorda = 2131820862;
    final public static int joda_asia_riyadh = 2131820863;
    final public static int joda_asia_sakhalin = 2131820864;
    final public static int joda_asia_samarkand = 2131820865;
    final public static int joda_asia_seoul = 2131820866;
    final public static int joda_asia_shanghai = 2131820867;
    final public static int joda_asia_singapore = 2131820868;
    final public static int joda_asia_srednekolymsk = 2131820869;
    final public static int joda_asia_taipei = 2131820870;
    final public static int joda_asia_tashkent = 2131820871;
    final public static int joda_asia_tbilisi = 2131820872;
    final public static int joda_asia_tehran = 2131820873;
    final public static int joda_asia_tel_aviv = 2131820874;
    final public static int joda_asia_thimphu = 2131820875;
    final public static int joda_asia_tokyo = 2131820876;
    final public static int joda_asia_tomsk = 2131820877;
    final public static int joda_asia_ulaanbaatar = 2131820878;
    final public static int joda_asia_urumqi = 2131820879;
    final public static int joda_asia_ust_nera = 2131820880;
    final public static int joda_asia_vientiane = 2131820881;
    final public static int joda_asia_vladivostok = 2131820882;
    final public static int joda_asia_yakutsk = 2131820883;
    final public static int joda_asia_yangon = 2131820884;
    final public static int joda_asia_yekaterinburg = 2131820885;
    final public static int joda_asia_yerevan = 2131820886;
    /**
     * The joda_atlantic_ entries run from 2131820887 to 2131820897, and the joda_australia_
     * entries continue from 2131820898 to 2131820909.
     */
    final public static int joda_atlantic_azores = 2131820887;
    final public static int joda_atlantic_bermuda = 2131820888;
    final public static int joda_atlantic_canary = 2131820889;
    final public static int joda_atlantic_cape_verde = 2131820890;
    final public static int joda_atlantic_faroe = 2131820891;
    final public static int joda_atlantic_jan_mayen = 2131820892;
    final public static int joda_atlantic_madeira = 2131820893;
    final public static int joda_atlantic_reykjavik = 2131820894;
    final public static int joda_atlantic_south_georgia = 2131820895;
    final public static int joda_atlantic_st_helena = 2131820896;
    final public static int joda_atlantic_stanley = 2131820897;
    final public static int joda_australia_adelaide = 2131820898;
    final public static int joda_australia_brisbane = 2131820899;
    final public static int joda_australia_broken_hill = 2131820900;
    final public static int joda_australia_currie = 2131820901;
    final public static int joda_australia_darwin = 2131820902;
    final public static int joda_australia_eucla = 2131820903;
    final public static int joda_australia_hobart = 2131820904;
    final public static int joda_australia_lindeman = 2131820905;
    final public static int joda_australia_lord_howe = 2131820906;
    final public static int joda_australia_melbourne = 2131820907;
    final public static int joda_australia_perth = 2131820908;
    final public static int joda_australia_sydney = 2131820909;
    /**
     * Short lowercase names without a region part, such as joda_cet and joda_cst6cdt, are placed
     * in string order among the region blocks. That is why they sit between joda_australia_ and
     * joda_etc_, at 2131820910 onward.
     */
    final public static int joda_cet = 2131820910;
    final public static int joda_cst6cdt = 2131820911;
    final public static int joda_eet = 2131820912;
    final public static int joda_est = 2131820913;
    final public static int joda_est5edt = 2131820914;
    final public static int joda_etc_gmt = 2131820915;
    /**
     * The numbered joda_etc_gmt_ entries are ordered as strings, not as numbers. Suffix _1 is
     * followed by _10 through _14 and only then by _2. So joda_etc_gmt_14 holds 2131820921 while
     * joda_etc_gmt_2 holds the larger 2131820922, and the suffix cannot be used to compute the
     * value.
     */
    final public static int joda_etc_gmt_1 = 2131820916;
    final public static int joda_etc_gmt_10 = 2131820917;
    final public static int joda_etc_gmt_11 = 2131820918;
    final public static int joda_etc_gmt_12 = 2131820919;
    final public static int joda_etc_gmt_13 = 2131820920;
    final public static int joda_etc_gmt_14 = 2131820921;
    final public static int joda_etc_gmt_2 = 2131820922;
    final public static int joda_etc_gmt_3 = 2131820923;
    final public static int joda_etc_gmt_4 = 2131820924;
    final public static int joda_etc_gmt_5 = 2131820925;
    final public static int joda_etc_gmt_6 = 2131820926;
    final public static int joda_etc_gmt_7 = 2131820927;
    final public static int joda_etc_gmt_8 = 2131820928;
    final public static int joda_etc_gmt_9 = 2131820929;
    /**
     * The joda_etc_gmtplus entries follow the same string order: plus1 is 2131820930, plus10 to
     * plus12 are 2131820931 to 2131820933, and plus2 comes next at 2131820934. joda_etc_utc closes
     * the etc block at 2131820942.
     */
    final public static int joda_etc_gmtplus1 = 2131820930;
    final public static int joda_etc_gmtplus10 = 2131820931;
    final public static int joda_etc_gmtplus11 = 2131820932;
    final public static int joda_etc_gmtplus12 = 2131820933;
    final public static int joda_etc_gmtplus2 = 2131820934;
    final public static int joda_etc_gmtplus3 = 2131820935;
    final public static int joda_etc_gmtplus4 = 2131820936;
    final public static int joda_etc_gmtplus5 = 2131820937;
    final public static int joda_etc_gmtplus6 = 2131820938;
    final public static int joda_etc_gmtplus7 = 2131820939;
    final public static int joda_etc_gmtplus8 = 2131820940;
    final public static int joda_etc_gmtplus9 = 2131820941;
    final public static int joda_etc_utc = 2131820942;
    /**
     * The joda_europe_ block spans 2131820943 to joda_europe_zurich at 2131821005. The letter case
     * in a name does not affect its place, since every field name here is lowercase.
     */
    final public static int joda_europe_amsterdam = 2131820943;
    final public static int joda_europe_andorra = 2131820944;
    final public static int joda_europe_astrakhan = 2131820945;
    final public static int joda_europe_athens = 2131820946;
    final public static int joda_europe_belfast = 2131820947;
    final public static int joda_europe_belgrade = 2131820948;
    final public static int joda_europe_berlin = 2131820949;
    final public static int joda_europe_bratislava = 2131820950;
    final public static int joda_europe_brussels = 2131820951;
    final public static int joda_europe_bucharest = 2131820952;
    final public static int joda_europe_budapest = 2131820953;
    final public static int joda_europe_busingen = 2131820954;
    final public static int joda_europe_chisinau = 2131820955;
    final public static int joda_europe_copenhagen = 2131820956;
    final public static int joda_europe_dublin = 2131820957;
    final public static int joda_europe_gibraltar = 2131820958;
    final public static int joda_europe_guernsey = 2131820959;
    final public static int joda_europe_helsinki = 2131820960;
    final public static int joda_europe_isle_of_man = 2131820961;
    final public static int joda_europe_istanbul = 2131820962;
    final public static int joda_europe_jersey = 2131820963;
    final public static int joda_europe_kaliningrad = 2131820964;
    final public static int joda_europe_kiev = 2131820965;
    final public static int joda_europe_kirov = 2131820966;
    final public static int joda_europe_lisbon = 2131820967;
    final public static int joda_europe_ljubljana = 2131820968;
    final public static int joda_europe_london = 2131820969;
    final public static int joda_europe_luxembourg = 2131820970;
    final public static int joda_europe_madrid = 2131820971;
    final public static int joda_europe_malta = 2131820972;
    final public static int joda_europe_mariehamn = 2131820973;
    final public static int joda_europe_minsk = 2131820974;
    final public static int joda_europe_monaco = 2131820975;
    final public static int joda_europe_moscow = 2131820976;
    final public static int joda_europe_nicosia = 2131820977;
    final public static int joda_europe_oslo = 2131820978;
    final public static int joda_europe_paris = 2131820979;
    final public static int joda_europe_podgorica = 2131820980;
    final public static int joda_europe_prague = 2131820981;
    final public static int joda_europe_riga = 2131820982;
    final public static int joda_europe_rome = 2131820983;
    final public static int joda_europe_samara = 2131820984;
    final public static int joda_europe_san_marino = 2131820985;
    final public static int joda_europe_sarajevo = 2131820986;
    final public static int joda_europe_saratov = 2131820987;
    final public static int joda_europe_simferopol = 2131820988;
    final public static int joda_europe_skopje = 2131820989;
    final public static int joda_europe_sofia = 2131820990;
    final public static int joda_europe_stockholm = 2131820991;
    final public static int joda_europe_tallinn = 2131820992;
    final public static int joda_europe_tirane = 2131820993;
    final public static int joda_europe_tiraspol = 2131820994;
    final public static int joda_europe_ulyanovsk = 2131820995;
    final public static int joda_europe_uzhgorod = 2131820996;
    final public static int joda_europe_vaduz = 2131820997;
    final public static int joda_europe_vatican = 2131820998;
    final public static int joda_europe_vienna = 2131820999;
    final public static int joda_europe_vilnius = 2131821000;
    final public static int joda_europe_volgograd = 2131821001;
    final public static int joda_europe_warsaw = 2131821002;
    final public static int joda_europe_zagreb = 2131821003;
    final public static int joda_europe_zaporozhye = 2131821004;
    final public static int joda_europe_zurich = 2131821005;
    /**
     * joda_hst at 2131821006 sits between joda_europe_zurich and the joda_indian_ block
     * (2131821007 to 2131821017), again by string order of the names.
     */
    final public static int joda_hst = 2131821006;
    final public static int joda_indian_antananarivo = 2131821007;
    final public static int joda_indian_chagos = 2131821008;
    final public static int joda_indian_christmas = 2131821009;
    final public static int joda_indian_cocos = 2131821010;
    final public static int joda_indian_comoro = 2131821011;
    final public static int joda_indian_kerguelen = 2131821012;
    final public static int joda_indian_mahe = 2131821013;
    final public static int joda_indian_maldives = 2131821014;
    final public static int joda_indian_mauritius = 2131821015;
    final public static int joda_indian_mayotte = 2131821016;
    final public static int joda_indian_reunion = 2131821017;
    /**
     * joda_keep, joda_met, joda_mst and joda_mst7mdt take 2131821018 to 2131821021 and sit between
     * the indian and pacific blocks by string order.
     */
    final public static int joda_keep = 2131821018;
    final public static int joda_met = 2131821019;
    final public static int joda_mst = 2131821020;
    final public static int joda_mst7mdt = 2131821021;
    /**
     * The joda_pacific_ block covers 2131821022 to 2131821060. The lone names joda_pst8pdt and
     * joda_wet follow at 2131821061 and 2131821062.
     */
    final public static int joda_pacific_apia = 2131821022;
    final public static int joda_pacific_auckland = 2131821023;
    final public static int joda_pacific_bougainville = 2131821024;
    final public static int joda_pacific_chatham = 2131821025;
    final public static int joda_pacific_chuuk = 2131821026;
    final public static int joda_pacific_easter = 2131821027;
    final public static int joda_pacific_efate = 2131821028;
    final public static int joda_pacific_enderbury = 2131821029;
    final public static int joda_pacific_fakaofo = 2131821030;
    final public static int joda_pacific_fiji = 2131821031;
    final public static int joda_pacific_funafuti = 2131821032;
    final public static int joda_pacific_galapagos = 2131821033;
    final public static int joda_pacific_gambier = 2131821034;
    final public static int joda_pacific_guadalcanal = 2131821035;
    final public static int joda_pacific_guam = 2131821036;
    final public static int joda_pacific_honolulu = 2131821037;
    final public static int joda_pacific_johnston = 2131821038;
    final public static int joda_pacific_kiritimati = 2131821039;
    final public static int joda_pacific_kosrae = 2131821040;
    final public static int joda_pacific_kwajalein = 2131821041;
    final public static int joda_pacific_majuro = 2131821042;
    final public static int joda_pacific_marquesas = 2131821043;
    final public static int joda_pacific_midway = 2131821044;
    final public static int joda_pacific_nauru = 2131821045;
    final public static int joda_pacific_niue = 2131821046;
    final public static int joda_pacific_norfolk = 2131821047;
    final public static int joda_pacific_noumea = 2131821048;
    final public static int joda_pacific_pago_pago = 2131821049;
    final public static int joda_pacific_palau = 2131821050;
    final public static int joda_pacific_pitcairn = 2131821051;
    final public static int joda_pacific_pohnpei = 2131821052;
    final public static int joda_pacific_port_moresby = 2131821053;
    final public static int joda_pacific_rarotonga = 2131821054;
    final public static int joda_pacific_saipan = 2131821055;
    final public static int joda_pacific_tahiti = 2131821056;
    final public static int joda_pacific_tarawa = 2131821057;
    final public static int joda_pacific_tongatapu = 2131821058;
    final public static int joda_pacific_wake = 2131821059;
    final public static int joda_pacific_wallis = 2131821060;
    final public static int joda_pst8pdt = 2131821061;
    final public static int joda_wet = 2131821062;
    /**
     * The last joda_ entry, at 2131821063. The next group, kpdata_, starts one higher with no gap.
     */
    final public static int joda_zoneinfomap = 2131821063;
    /**
     * There are twenty-six kpdata_ entries, with suffixes 2000 through 2025. Each value equals
     * 2131821064 plus the suffix minus 2000. For example, kpdata_2013 is 2131821064 + 13 =
     * 2131821077, and kpdata_2025 is 2131821089. Adding a later suffix would move every value
     * after this group.
     */
    final public static int kpdata_2000 = 2131821064;
    final public static int kpdata_2001 = 2131821065;
    final public static int kpdata_2002 = 2131821066;
    final public static int kpdata_2003 = 2131821067;
    final public static int kpdata_2004 = 2131821068;
    final public static int kpdata_2005 = 2131821069;
    final public static int kpdata_2006 = 2131821070;
    final public static int kpdata_2007 = 2131821071;
    final public static int kpdata_2008 = 2131821072;
    final public static int kpdata_2009 = 2131821073;
    final public static int kpdata_2010 = 2131821074;
    final public static int kpdata_2011 = 2131821075;
    final public static int kpdata_2012 = 2131821076;
    final public static int kpdata_2013 = 2131821077;
    final public static int kpdata_2014 = 2131821078;
    final public static int kpdata_2015 = 2131821079;
    final public static int kpdata_2016 = 2131821080;
    final public static int kpdata_2017 = 2131821081;
    final public static int kpdata_2018 = 2131821082;
    final public static int kpdata_2019 = 2131821083;
    final public static int kpdata_2020 = 2131821084;
    final public static int kpdata_2021 = 2131821085;
    final public static int kpdata_2022 = 2131821086;
    final public static int kpdata_2023 = 2131821087;
    final public static int kpdata_2024 = 2131821088;
    final public static int kpdata_2025 = 2131821089;
    /**
     * There are thirty le entries, named le0001, le0101 and so on up to le2901, so only the first
     * two digits change. Each value is 2131821090 plus those two digits. For example, le1501 is
     * 2131821090 + 15 = 2131821105, and le2901 is 2131821119.
     */
    final public static int le0001 = 2131821090;
    final public static int le0101 = 2131821091;
    final public static int le0201 = 2131821092;
    final public static int le0301 = 2131821093;
    final public static int le0401 = 2131821094;
    final public static int le0501 = 2131821095;
    final public static int le0601 = 2131821096;
    final public static int le0701 = 2131821097;
    final public static int le0801 = 2131821098;
    final public static int le0901 = 2131821099;
    final public static int le1001 = 2131821100;
    final public static int le1101 = 2131821101;
    final public static int le1201 = 2131821102;
    final public static int le1301 = 2131821103;
    final public static int le1401 = 2131821104;
    final public static int le1501 = 2131821105;
    final public static int le1601 = 2131821106;
    final public static int le1701 = 2131821107;
    final public static int le1801 = 2131821108;
    final public static int le1901 = 2131821109;
    final public static int le2001 = 2131821110;
    final public static int le2101 = 2131821111;
    final public static int le2201 = 2131821112;
    final public static int le2301 = 2131821113;
    final public static int le2401 = 2131821114;
    final public static int le2501 = 2131821115;
    final public static int le2601 = 2131821116;
    final public static int le2701 = 2131821117;
    final public static int le2801 = 2131821118;
    final public static int le2901 = 2131821119;
    /**
     * Blank final, assigned 2131821120 in the static block. It sits between le2901 (2131821119)
     * and se0001 (2131821121). Like the other blank finals, it is read at run time and cannot be a
     * switch case label.
     */
    final public static int passay;
    /**
     * The thirty se entries mirror the le entries name for name. Each value is 2131821121 plus the
     * first two digits. For example, se1501 is 2131821136 and se2901 is 2131821150. Every se value
     * is 31 more than the le entry with the same digits: thirty le entries plus passay lie in
     * between.
     */
    final public static int se0001 = 2131821121;
    final public static int se0101 = 2131821122;
    final public static int se0201 = 2131821123;
    final public static int se0301 = 2131821124;
    final public static int se0401 = 2131821125;
    final public static int se0501 = 2131821126;
    final public static int se0601 = 2131821127;
    final public static int se0701 = 2131821128;
    final public static int se0801 = 2131821129;
    final public static int se0901 = 2131821130;
    final public static int se1001 = 2131821131;
    final public static int se1101 = 2131821132;
    final public static int se1201 = 2131821133;
    final public static int se1301 = 2131821134;
    final public static int se1401 = 2131821135;
    final public static int se1501 = 2131821136;
    final public static int se1601 = 2131821137;
    final public static int se1701 = 2131821138;
    final public static int se1801 = 2131821139;
    final public static int se1901 = 2131821140;
    final public static int se2001 = 2131821141;
    final public static int se2101 = 2131821142;
    final public static int se2201 = 2131821143;
    final public static int se2301 = 2131821144;
    final public static int se2401 = 2131821145;
    final public static int se2501 = 2131821146;
    final public static int se2601 = 2131821147;
    final public static int se2701 = 2131821148;
    final public static int se2801 = 2131821149;
    final public static int se2901 = 2131821150;
    /**
     * The seven stars_ entries hold 2131821151 plus the digit after the underscore, so stars_0 is
     * 2131821151 and stars_6 is 2131821157.
     */
    final public static int stars_0 = 2131821151;
    final public static int stars_1 = 2131821152;
    final public static int stars_2 = 2131821153;
    final public static int stars_3 = 2131821154;
    final public static int stars_4 = 2131821155;
    final public static int stars_5 = 2131821156;
    final public static int stars_6 = 2131821157;
    /**
     * Last field and highest value in the table. It is a blank final that the static block sets to
     * 2131821158, one past stars_6.
     */
    final public static int style_no_label;

    static {
        // Gives each of the six blank finals its value, exactly once each. The compiler rejects
        // the class if any of them is left unassigned or assigned twice. The block runs when the
        // class is initialized. Reading a field that was set where it is declared does not trigger
        // that, because such values are copied into the caller, but reading any of these six does.
        beep_01 = 2131820565;
        beep_02 = 2131820566;
        // These two values, 2131820576 and 2131820577, close the gap left between the harmonics_
        // and joda_ groups. Changing either one would break the one-per-line run, and could clash
        // with a neighbour's value.
        hgt90 = 2131820576;
        ign = 2131820577;
        // Fills the single open slot between the le and se groups. Without it, no field would hold
        // 2131821120.
        passay = 2131821120;
        // Sets the highest value in the table. Any entry added after style_no_label would start
        // from 2131821159, because no other field uses that number.
        style_no_label = 2131821158;
    }
}
