package ru.elvinex.mobile.ui

/** Режим компоновки: авто, принудительно телефон или планшет. */
enum class LayoutMode { Auto, Phone, Tablet }
