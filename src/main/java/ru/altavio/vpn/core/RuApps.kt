/*
 * Holds a fixed set of Android package names, grouped by category, and picks out which of them are
 * installed on the device but not yet chosen by the caller. missing filters the installed list
 * against PACKAGES and chosen, then sorts what is left, so the result does not depend on the order
 * of either input. Matching is exact, case-sensitive string equality, with no prefix or wildcard
 * matching. For installed = ["p2", "q", "p1"], with p1 and p2 in PACKAGES and chosen = {"p2"}, "q"
 * drops out as unlisted and "p2" as already chosen, leaving ["p1"].
 */
package ru.altavio.vpn.core

/**
 * Curated list of Russian-ecosystem / state / banking apps.
 */
object RuApps {

    /**
     * setOf builds a read-only hash-based set, so each membership test in missing is a lookup
     * rather than a scan, and an entry listed twice would silently collapse to one. The listing
     * order and the category header comments mean nothing to the code, since missing sorts its
     * output. An empty installed list yields an empty result, and an empty chosen set returns
     * every listed installed package. Duplicates in installed are not removed, because filter
     * keeps each occurrence.
     */
    val PACKAGES: Set<String> = setOf(
        // --- Банки -----------------------------------------------------------
        "cb.ibank",
        "com.bank.domrf.v2",
        "com.bssys.mbcphone.akbars",
        "com.idamob.tinkoff.android",
        "com.openbank",
        "com.yandex.bank",
        "logo.com.mbanking",
        "modulbank.ru.app",
        "ru.akbars.mobile",
        "ru.alfabank.mobile.android",
        "ru.alfabank.oavdo.amc",
        "ru.bankuralsib.mb.android",
        "ru.cardsmobile.mw3",
        "ru.cupis.wallet",
        "ru.diftechsvc",
        "ru.gazprombank.android.mobilebank.app",
        "ru.gazprombank.mobile.gpbbusiness",
        "ru.homecredit.mycredit",
        "ru.lewis.dbo",
        "ru.mkb.mobile",
        "ru.nspk.mir.loyalty",
        "ru.nspk.mirpay",
        "ru.nspk.sbpay",
        "ru.otpbank.mobile",
        "ru.ozon.fintech.finance",
        "ru.ozon.fintech.sme",
        "ru.psbank.softpos",
        "ru.raiffeisennews",
        "ru.rb.business",
        "ru.rosbank.android",
        "ru.rosbank.android.beta",
        "ru.rosbank.pro.android",
        "ru.rshb.dbo",
        "ru.rshb.dboul",
        "ru.sberbank_sbbol",
        "ru.sberbankmobile",
        "ru.simpls.brs2.mobbank",
        "ru.skbbank.ib",
        "ru.sovcombank.investor",
        "ru.sovcomcard.halva.v1",
        "ru.tinkoff.investing",
        "ru.tinkoff.sme",
        "ru.uralsib.business",
        "ru.vtb.smb",
        "ru.vtb24.mobilebanking.android",
        "ru.yoo.money",

        // --- Гос-сервисы -----------------------------------------------------
        "com.fls.gosuslugispb",
        "com.gnivts.selfemployed",
        "com.pfrf.mobile",
        "com.programmisty.emiasapp",
        "com.uip.gosuslugi2",
        "ru.altarix.mos.pgu",
        "ru.fns.billchecker.mobile.android",
        "ru.fns.lkfl",
        "ru.gosuslugi.auto",
        "ru.gosuslugi.culture",
        "ru.gosuslugi.goskey",
        "ru.gosuslugi.pgu",
        "ru.gosuslugi.pos",
        "ru.gosuslugi.school",
        "ru.mos.app",
        "ru.mos.ed",
        "ru.mos.myid",
        "ru.mos.ourcity",
        "ru.mos.polls",
        "ru.mosreg.uslugi.mobile.beta",
        "ru.rostel",
        "ru.rtlabs.mobile.ebs.gosuslugi.android",
        "ru.sigma.gisgkh",
        "ru.sitesoft.fssp",
        "ru.tatarstan",

        // --- Маркетплейсы / шопинг ------------------------------------------
        "com.allgoritm.youla",
        "com.avito.android",
        "com.icemobile.lenta.prod",
        "com.kazanexpress.ke_app",
        "com.wildberries.ru",
        "ru.aliexpress.buyer",
        "ru.beru.android",
        "ru.chitaigorod.mobile",
        "ru.cian.main",
        "ru.detmir.dmbonus",
        "ru.dns.shop.android",
        "ru.filit.mvideo.b2c",
        "ru.goods.marketplace",
        "ru.lenta.lentochka",
        "ru.leroymerlin.mobile",
        "ru.megamarket.marketplace",
        "ru.mvm.eldo",
        "ru.ozon.app.android",
        "ru.ozon.ozon_pvz",
        "ru.ozon.seller_app",
        "ru.perekrestok.app",
        "ru.pyaterochka.app.browser",
        "ru.sportmaster.app",
        "ru.tander.magnit",
        "ru.vkusvill",
        "ru.x5.perekrestok.darkstore",
        "ru.yandex.market.partner",

        // --- Еда / доставка --------------------------------------------------
        "com.apegroup.mcdonaldsrussia",
        "com.deliveryclub",
        "com.logistic.sdek",
        "com.octopod.russianpost.client.android",
        "com.yandex.lavka",
        "ru.boxberry.couriers",
        "ru.boxberry.mobile",
        "ru.burgerking",
        "ru.cdek.courier",
        "ru.dodopizza.app",
        "ru.foodfox.client",
        "ru.instamart",
        "ru.kfc.kfc_delivery",
        "ru.magnit.express.android",
        "ru.ozon.fresh",
        "ru.sbcs.store",
        "ru.yandex.taximeter",

        // --- Транспорт / карты ----------------------------------------------
        "aero.pobeda.twa",
        "by.advasoft.android.troika.app",
        "com.citymobil",
        "com.gpn.azs",
        "com.punicapp.whoosh",
        "ru.aeroflot",
        "ru.dublgis.dgismobile",
        "ru.mosmetro.metro",
        "ru.rzd.pass",
        "ru.s7.android",
        "ru.tutu.etrains",
        "ru.tutu.tutu_emp",
        "ru.urentbike.app",
        "ru.yandex.mobile.gasstations",
        "ru.yandex.taxi",
        "ru.yandex.yandexmaps",

        // --- Телеком / соцсети ----------------------------------------------
        "com.vk.im",
        "ru.beeline.services",
        "ru.mail.mailapp",
        "ru.megafon.mlk",
        "ru.mts.mymts",
        "ru.tele2.mytele2",
        "ru.yota.android",

        // --- Медиа / сервисы -------------------------------------------------
        "com.megalabs.megafon.tv",
        "com.spbtv.rosing",
        "com.uma.musicvk",
        "com.vkontakte.android",
        "com.yandex.aliceapp",
        "com.yandex.browser",
        "com.yandex.searchapp",
        "com.zvooq.openplay",
        "gpm.tnt_premier",
        "ru.beeline.tve.android",
        "ru.ivi.client",
        "ru.kinopoisk",
        "ru.litres.android",
        "ru.mail.my",
        "ru.more.play",
        "ru.mts.mtstv",
        "ru.mybook",
        "ru.ok.android",
        "ru.rt.video.app.mobile",
        "ru.tele2.tele2tv",
        "ru.yandex.disk",
        "ru.yandex.key",
        "ru.yandex.music",
        "ru.yandex.searchplugin",
        "ru.zen.android",
        "tv.lfstrm.smotreshka",

        // --- Умный дом -------------------------------------------------------
        "com.yandex.iot",

        // --- Прочее ----------------------------------------------------------
        "ru.domclick.mortgage",
        "ru.hh.android",
        "ru.hh.employer.android",
        "ru.mts.smarthome",
        "ru.serebryakovas.lukoilmobileapp",
        "ru.superjob.client.android",

        // --- VK ---------------------------------------------------------------
        "ru.vk.store",
        "ru.vk.store.tv",
    )

    /**
     * Entries from [installed] (device-installed packages) that are in [PACKAGES]
     * and **missing** from [chosen], sorted.
     */
    fun missing(installed: Collection<String>, chosen: Set<String>): List<String> =
        installed.filter { it in PACKAGES && it !in chosen }.sorted()
}
