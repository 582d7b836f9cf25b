package app.resources

import org.junit.Assert.assertEquals
import org.junit.Test
import java.lang.reflect.Modifier

class IdTablesTest {

    /** A named entry must not take a value that another entry of its table already holds. */
    @Test
    fun noTableHoldsOneValueTwice() {
        for (table in listOf(StringIds::class.java, LayoutIds::class.java, IdIds::class.java, DimenIds::class.java,
                resources.StyleIds::class.java)) {
            val values = table.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == Int::class.java }
                .map { it.getInt(null) }
            assertEquals(table.simpleName, values.size, values.toSet().size)
        }
    }
}
