package shared

import com.dorvodor.photographertools.common.R

// The resource classes under the names the help screen reads them by.
typealias SharedStringRes = R.string
typealias SharedIdRes = R.id
typealias SharedLayoutRes = R.layout
typealias SharedAnimRes = R.anim
