// Stand-in: the value picker library's item (com.paulrybitskyi.valuepicker.model.PickerItem, an id
// and its title) under the obfuscated name d4.f_2 that the first commit calls
// (OfflineMapController's zoom pickers). Hands on to the library's stand-in in stubs/.
package d4

@Suppress("ClassName")
typealias f_2 = com.paulrybitskyi.valuepicker.model.PickerItem
