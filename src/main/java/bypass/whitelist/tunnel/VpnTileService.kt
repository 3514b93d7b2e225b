package bypass.whitelist.tunnel

import android.service.quicksettings.TileService

/** Плитка, к которой обращаются обёртки FrameworkCalls; свою плитку Луча ведёт LuchTileService. */
class VpnTileService : TileService()
