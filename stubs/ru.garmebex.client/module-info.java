// Stand-in for the client module, which this repo does not hold (see README).
module ru.garmebex.client {
}
