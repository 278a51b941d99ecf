// Stand-in of the host's entity database: one in-memory store for the process. An entity's values live in the
// store, keyed by entity id and attribute name; every change publishes a new version that queries re-run on.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.kernel.DurableEntity
import fleet.util.UID
import kotlinx.coroutines.flow.MutableStateFlow
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure

interface Entity

interface LegacyEntity : Entity

@Target(AnnotationTarget.PROPERTY)
annotation class CascadeDelete

@Target(AnnotationTarget.PROPERTY)
annotation class CascadeDeleteBy

/** An attribute id; the id stands for an attribute name in [Store]. */
open class Attribute<T>(val id: Int) {
  val name: String get() = Store.attributeName(id)
  fun toLong(): Long = id.toLong()
}

/** An attribute of entities of one type, with lookups by its value. */
class EntityAttribute<E : Entity, T>(val entityClass: KClass<E>, name: String) : Attribute<T>(Store.attributeId(name)) {
  fun each(value: T): List<E> = entities(this, value)
  fun singleOrNull(value: T): E? = each(value).singleOrNull()
}

/** The companion object of an entity interface, standing for its type. */
open class EntityType<E : Entity>(val kClass: KClass<E>)

class EntityDoesNotExistException(message: String) : IllegalStateException(message)

object Store {
  internal val lock = Any()
  val version = MutableStateFlow(0L)
  private val attributeNames = ArrayList<String>()
  private var nextEid = 1
  private val instances = LinkedHashMap<Int, Entity>()
  private val eids = java.util.IdentityHashMap<Entity, Int>()
  private val values = HashMap<Int, HashMap<String, Any?>>()
  private val factories = HashMap<KClass<*>, EntityFactory?>()
  private val cascadeLinks = HashMap<Entity, MutableSet<Entity>>()
  private var changeDepth = 0

  fun attributeId(name: String): Int = synchronized(lock) {
    attributeNames.indexOf(name).takeIf { it >= 0 } ?: attributeNames.add(name).let { attributeNames.size - 1 }
  }

  fun attributeName(id: Int): String = synchronized(lock) { attributeNames[id] }

  fun <T> read(block: () -> T): T = synchronized(lock, block)

  /** Runs [block] under the store's lock and publishes a new version when the outermost change ends. */
  fun <T> write(block: () -> T): T = synchronized(lock) {
    changeDepth++
    try {
      block()
    }
    finally {
      if (--changeDepth == 0) version.value++
    }
  }

  /** A change made outside a coroutine (the host's own setup); see fleet.kernel.change. */
  fun <T> change(block: ChangeScope.() -> T): T = write { ChangeScope().block() }

  fun exists(entity: Entity): Boolean = read { eids.containsKey(entity) }

  fun all(): List<Entity> = read { instances.values.toList() }

  fun get(entity: Entity, name: String): Any? = read {
    val eid = eids[entity] ?: throw EntityDoesNotExistException("$name of a deleted ${entity::class.simpleName}")
    values[eid]?.get(name)
  }

  fun set(entity: Entity, name: String, value: Any?): Unit = write {
    val eid = eids[entity] ?: throw EntityDoesNotExistException("$name of a deleted ${entity::class.simpleName}")
    values.getOrPut(eid) { HashMap() }[name] = value
  }

  internal fun getByEid(eid: Int, name: String): Any? = read {
    if (!instances.containsKey(eid)) throw EntityDoesNotExistException("$name of deleted entity $eid")
    values[eid]?.get(name)
  }

  internal fun setByEid(eid: Int, name: String, value: Any?): Unit = write { values.getOrPut(eid) { HashMap() }[name] = value }

  /** Registers an entity made elsewhere, such as a backend service object. */
  fun <E : Entity> register(entity: E): E = write {
    if (!eids.containsKey(entity)) add(nextEid++, entity)
    entity
  }

  private fun add(eid: Int, entity: Entity) {
    instances[eid] = entity
    eids[entity] = eid
    values.getOrPut(eid) { HashMap() }
    if (entity is DurableEntity) values.getValue(eid).putIfAbsent("uid", UID.random())
  }

  /** Creates an entity of [kClass]: through its generated registrar where one stands beside it, else as a proxy. */
  fun <E : Entity> create(kClass: KClass<E>, init: E.() -> Unit): E = write {
    val eid = nextEid++
    val factory = factories.getOrPut(kClass) { registrarFactory(kClass) }
    val entity = factory?.create(eid, true) ?: proxy(kClass, eid)
    add(eid, entity)
    @Suppress("UNCHECKED_CAST")
    (entity as E).init()
    entity
  }

  private fun registrarFactory(kClass: KClass<*>): EntityFactory? {
    val registrar = runCatching {
      Class.forName(kClass.java.name + "GeneratedRegistrar", true, kClass.java.classLoader).getField("INSTANCE").get(null)
    }.getOrNull() as? SchemaRegistrar ?: return null
    return with(registrar) { SchemaBuilder().registerSchema() }
  }

  private fun proxy(kClass: KClass<*>, eid: Int): Entity {
    lateinit var self: Entity
    val handler = InvocationHandler { proxy, method, args ->
      val name = method.name
      when {
        name == "equals" && method.parameterCount == 1 -> proxy === args!![0]
        name == "hashCode" && method.parameterCount == 0 -> eid
        name == "toString" && method.parameterCount == 0 -> "${kClass.simpleName}#$eid"
        method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *(args ?: emptyArray()))
        method.parameterCount == 0 && name.startsWith("get") -> readProxy(eid, name.removePrefix("get"), method.returnType)
        method.parameterCount == 0 && name.startsWith("is") -> readProxy(eid, name.removePrefix("is"), method.returnType)
        method.parameterCount == 1 && name.startsWith("set") -> setByEid(eid, propertyName(name.removePrefix("set")), args!![0])
        else -> throw UnsupportedOperationException("${kClass.simpleName}.$name")
      }
    }
    self = Proxy.newProxyInstance(kClass.java.classLoader, arrayOf(kClass.java), handler) as Entity
    return self
  }

  private fun propertyName(name: String) = name.replaceFirstChar { it.lowercaseChar() }

  private fun readProxy(eid: Int, name: String, type: Class<*>): Any? =
    getByEid(eid, propertyName(name)) ?: when (type) {
      java.lang.Boolean.TYPE -> false
      Integer.TYPE -> 0
      java.lang.Long.TYPE -> 0L
      else -> null
    }

  fun delete(entity: Entity): Unit = write {
    val doomed = LinkedHashSet<Entity>()
    val queue = ArrayDeque(listOf(entity))
    while (queue.isNotEmpty()) {
      val next = queue.removeFirst()
      if (!eids.containsKey(next) || !doomed.add(next)) continue
      queue.addAll(cascadeLinks[next].orEmpty())
      for (property in referenceProperties(next)) {
        val value = property.valueOf(next) as? Entity ?: continue
        if (property.findAnnotation<CascadeDelete>() != null) queue.add(value)
      }
      for (other in instances.values) {
        if (other in doomed) continue
        for (property in referenceProperties(other)) {
          if (property.findAnnotation<CascadeDeleteBy>() != null && property.valueOf(other) === next) queue.add(other)
        }
      }
    }
    for (gone in doomed) {
      val eid = eids.remove(gone)!!
      instances.remove(eid)
      values.remove(eid)
      cascadeLinks.remove(gone)
    }
  }

  private val referenceCache = HashMap<KClass<*>, List<KProperty1<*, *>>>()

  /** The entity-valued properties of [entity]'s type that carry a cascade annotation. */
  private fun referenceProperties(entity: Entity): List<KProperty1<*, *>> {
    val type = when {
      entity is BaseEntity -> entity.kClass
      Proxy.isProxyClass(entity.javaClass) -> entity.javaClass.interfaces.first().kotlin
      else -> entity::class
    }
    return referenceCache.getOrPut(type) {
      runCatching { type.memberProperties }.getOrDefault(emptyList())
        .filter { Entity::class.java.isAssignableFrom(it.returnType.jvmErasure.java) && it.annotations.isNotEmpty() }
    }
  }

  private fun KProperty1<*, *>.valueOf(entity: Entity): Any? = runCatching { javaGetter?.invoke(entity) }.getOrNull()

  fun linkCascade(source: Entity, target: Entity): Unit = write { cascadeLinks.getOrPut(source) { LinkedHashSet() }.add(target) }

  /** Entities whose [property] holds [value]; the property is read as the entity itself answers it. */
  fun <E : Any> lookup(property: KProperty1<E, *>, value: Any?): List<E> = read {
    val owner = property.javaGetter?.declaringClass ?: Any::class.java
    @Suppress("UNCHECKED_CAST")
    instances.values.filter { owner.isInstance(it) && runCatching { property.get(it as E) }.getOrNull() == value } as List<E>
  }

  fun byName(name: String, value: Any?): List<Entity> = read {
    instances.filter { (eid, _) -> values[eid]?.get(name) == value }.values.toList()
  }

  /** Each entity with its stored values, for printing. */
  fun describe(): Map<Int, String> = read {
    instances.mapValues { (eid, entity) -> "$entity ${values[eid].orEmpty().filterKeys { it != "uid" }}" }
  }

  fun reset(): Unit = write {
    instances.clear(); eids.clear(); values.clear(); cascadeLinks.clear()
  }
}

/** Scope of a [fleet.kernel.change] block. */
open class ChangeScope {
  fun <E : Entity> new(kClass: KClass<E>, init: E.() -> Unit = {}): E = Store.create(kClass, init)

  inline fun <reified E : Entity> new(noinline init: E.() -> Unit = {}): E = new(E::class, init)

  fun delete(entity: Entity): Unit = Store.delete(entity)

  operator fun <T> Entity.set(attribute: Attribute<T>, value: T): Unit = Store.set(this, attribute.name, value)
}

/** The entity whose [property] holds [value], made with [init] when there is none. */
fun <E : Entity, V> ChangeScope.getOrCreate(property: KProperty1<E, V>, value: V, init: E.() -> Unit): E =
  lookupOne(property, value) ?: run {
    @Suppress("UNCHECKED_CAST")
    new(property.javaGetter!!.declaringClass.kotlin as KClass<E>, init)
  }

fun <E : Entity> byEntityType(kClass: KClass<E>): List<E> =
  Store.all().filter { kClass.isInstance(it) }.map { kClass.javaObjectType.cast(it) }

fun <E : Entity, T> entities(attribute: EntityAttribute<E, T>, value: T): List<E> =
  Store.byName(attribute.name, value).filter { attribute.entityClass.isInstance(it) }.map { attribute.entityClass.javaObjectType.cast(it) }

fun Entity.exists(): Boolean = Store.exists(this)

@Suppress("UNCHECKED_CAST")
fun <T> Entity.getRequired(attribute: Attribute<T>): T =
  Store.get(this, attribute.name) as T ?: error("${attribute.name} is not set on $this")

fun <E : Any, V> lookup(property: KProperty1<E, V>, value: V): List<E> = Store.lookup(property, value)

fun <E : Any, V> lookupOne(property: KProperty1<E, V>, value: V): E? = lookup(property, value).firstOrNull()

inline fun <reified E : Entity> singleton(): E = singleton(E::class)

fun <E : Entity> singleton(kClass: KClass<E>): E = singletonOrNull(kClass) ?: error("No ${kClass.simpleName}")

inline fun <reified E : Entity> singletonOrNull(): E? = singletonOrNull(E::class)

fun <E : Entity> singletonOrNull(kClass: KClass<E>): E? = byEntityType(kClass).singleOrNull()
