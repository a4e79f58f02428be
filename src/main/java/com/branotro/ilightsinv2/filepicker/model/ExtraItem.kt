package com.branotro.ilightsinv2.filepicker.model

/**
 * The extra of an entry the picker adds beside a folder's own files; this plain picker adds none.
 */
class ExtraItem
