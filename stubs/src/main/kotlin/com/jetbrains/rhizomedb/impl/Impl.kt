// Stand-in of the host database's runtime for generated entity classes: a registrar builds a factory through
// a SchemaBuilder, and the generated classes read and write their values by attribute id through RTget/RTset.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Store
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

abstract class BaseEntity(val eid: Int, val kClass: KClass<*>, val initialized: Boolean) : Entity {
  override fun equals(other: Any?): Boolean = other is BaseEntity && other.eid == eid
  override fun hashCode(): Int = eid
  override fun toString(): String = "${kClass.simpleName}#$eid"
}

interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

/** Flags of a declared attribute, in the order the generated registrars pass them. */
data class RTSchemaConstructor(
  val unique: Boolean, val reference: Boolean, val many: Boolean, val indexed: Boolean,
  val cascadeDelete: Boolean, val cascadeDeleteBy: Boolean, val required: Boolean, val computed: Boolean,
)

/**
 * What a registrar declares its entity type with. Values are stored by attribute name and cascades are read from the
 * entity interface's annotations, so supertypes and the declared flags need no record here.
 */
class SchemaBuilder {
  fun RTsuperclass(kClass: KClass<*>) {}

  fun <T> RTfindAttribute(property: KProperty<T>): Attribute<T> = Attribute(Store.attributeId(property.name))

  fun RTaddPropertyToAttribute(attribute: Attribute<*>, property: KProperty<*>) {
    check(attribute.name == property.name) { "${property.name} cannot join ${attribute.name}" }
  }

  fun KProperty<*>.RTdeclareAttribute(ident: String, schema: RTSchemaConstructor) {
    Store.attributeId(name)
  }
}

fun SchemaBuilder.RTdeclareAttribute(property: KProperty<*>, ident: String, schema: RTSchemaConstructor) =
  property.RTdeclareAttribute(ident, schema)

fun RTsuperclass(builder: SchemaBuilder, kClass: KClass<*>) = builder.RTsuperclass(kClass)

fun RTfindAttribute(builder: SchemaBuilder, property: KProperty<*>): Int? = builder.RTfindAttribute(property).id

fun RTaddPropertyToAttribute(builder: SchemaBuilder, attribute: Int, property: KProperty<*>) =
  builder.RTaddPropertyToAttribute(Attribute<Any?>(attribute), property)

@Suppress("UNCHECKED_CAST")
fun <T> RTget(entity: BaseEntity, attribute: Long): T = Store.getByEidOf(entity, attribute.toInt()) as T

fun <T> RTget(entity: BaseEntity, attribute: Attribute<T>): T = RTget(entity, attribute.toLong())

fun RTset(entity: BaseEntity, attribute: Long, value: Any?) = Store.setByEidOf(entity, attribute.toInt(), value)

fun <T> RTset(entity: BaseEntity, attribute: Attribute<T>, value: T) = RTset(entity, attribute.toLong(), value)

private fun Store.getByEidOf(entity: BaseEntity, attribute: Int): Any? = get(entity, attributeName(attribute))

private fun Store.setByEidOf(entity: BaseEntity, attribute: Int, value: Any?) = set(entity, attributeName(attribute), value)
