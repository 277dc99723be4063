package app.brisaria.android.domain.model.badges

import androidx.annotation.DrawableRes
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode

@DataClassGenerate(
    equalsHashCode = Mode.KEEP,
    toString_uniqueJvmName = Mode.OMIT,
)
interface Badge {
    val type: BadgeType
    // TODO having Android resources in domain models is not very "clean-architecture" and should be changed.
    @get:DrawableRes
    val image: Int
}
