/*
 * Empty marker message with no fields; only its type carries meaning.
 */
package com.branotro.ilightsinv2.message

class ReservedMessage
