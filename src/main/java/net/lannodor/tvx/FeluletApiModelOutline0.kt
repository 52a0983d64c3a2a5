package net.lannodor.tvx
