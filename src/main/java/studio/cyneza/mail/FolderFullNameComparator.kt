/*
 * Orders folders by full name, case-sensitively; a null name sorts first.
 */
package studio.cyneza.mail

import javax.mail.Folder

internal class FolderFullNameComparator : Comparator<Folder> {
    override fun compare(a: Folder, b: Folder): Int = compareValues(a.fullName, b.fullName)
}
