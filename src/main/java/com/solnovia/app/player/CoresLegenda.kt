package com.solnovia.app.player

/** Aparência da legenda. */
data class CoresLegenda(
    val texto: Int = 0xFFFFFFFF.toInt(),
    val fundo: Int = 0x00000000,
    val contorno: Boolean = true,
    val padrao: Boolean = true,
)
