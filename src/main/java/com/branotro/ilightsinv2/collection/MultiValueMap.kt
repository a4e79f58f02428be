/*
 * Groups several values under one key. Each key owns a LinkedList that put appends to in insertion
 * order. get and keys hand back the backing list and key set themselves, and forEachEntry visits
 * each key with its list.
 */
package com.branotro.ilightsinv2.collection

import java.util.HashMap
import java.util.LinkedList

class MultiValueMap<K, V> {
    private val map = HashMap<K, LinkedList<V>>()

    /**
     * Duplicates are kept: putting "a" twice gives two entries. A list is only created together
     * with its first value.
     */
    fun put(key: K, value: V) {
        if (map.containsKey(key)) {
            map[key]?.add(value)
        } else {
            val list = LinkedList<V>()
            list.add(value)
            map[key] = list
        }
    }

    //打印全部的表数据
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("表里面的数据 : ")
        for (entry in map.entries) {
            sb.append("${entry.key} -> { ")
            for (item in entry.value) {
                sb.append("$item , ")
            }
            sb.append(" }\n")
        }
        sb.append("表里面的数据 打印完毕")
        return sb.toString()
    }

    //取出key对应的list
    fun get(key: K): LinkedList<V>? {
        return map[key]
    }

    //把所有的key取出来形成集合
    fun keys(): Set<K>{
        val set = map.keys
        return set
    }

    /**
     * Each key's list is looked up again by key. The !! holds because the key was just read from
     * the same map.
     */
    fun forEachEntry(action: (K, LinkedList<V>) -> Unit) {
        for (key in this.keys()) {
            action(key, this.map.get(key)!!)
        }
    }
}
