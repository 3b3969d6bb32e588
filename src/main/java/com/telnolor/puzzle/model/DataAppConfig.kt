/*
 * Holds three nullable config sections in one Serializable object; any section may be absent.
 */
package com.telnolor.puzzle.model

import java.io.Serializable

data class DataAppConfig(var ui_params_config: UIParamsConfig?,
                         var video_config: VideoConfig?,
                         var iap_config: IapConfig?
) : Serializable
