package app.timesync

import com.ixtafen.debugger.item.ValueInfo

/**
 * The default of -1 means no age override, per getBirthTimeMillis.
 */
internal class AgeValueInfo(parser: IntParser, clickHandler: AgeClickHandler) : ValueInfo<Int>("修改用户年龄", -1, parser, "policy_age", clickHandler)
