package bypass.whitelist.tunnel

import android.service.quicksettings.TileService

/** Плитка, к которой обращаются обёртки LuchActivityExternalSyntheticApiModelOutline0; свою плитку Луча ведёт LuchTileService. */
class VpnTileService : TileService()
