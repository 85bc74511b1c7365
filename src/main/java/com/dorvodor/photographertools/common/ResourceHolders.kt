package com.dorvodor.photographertools.common

// The resource classes under the names the code reads them by: each is R's own class, so
// StringRes.action_close is R.string.action_close.
typealias StringRes = R.string
typealias Strings = R.string
typealias IdRes = R.id
typealias LayoutRes = R.layout
typealias DrawableRes = R.drawable
typealias ColorRes = R.color
typealias ArrayRes = R.array
typealias DimenRes = R.dimen
typealias XmlRes = R.xml
typealias RawResources = R.raw
